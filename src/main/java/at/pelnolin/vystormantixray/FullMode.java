/*
 * Runs the masking mode for every player: onEnable checks Core's release and features and the
 * server platform, then a scheduled start() runs a self-test on a real chunk before it builds the
 * Engine, the connection Filter, the Sender and, when possible, Core's packet path, and only then
 * registers events and timers. Each online player gets a Viewer in the viewers map, and the mask
 * state in it is read and changed by the tick timers (tick, eyes, entities, slow, decideAll,
 * seeTick), the block event handlers and the commands. Reveal searches run on a two-thread pool
 * and the seen memory is written by one writer thread; everything else runs on the main thread.
 * Once offReason is set it stays set for the run, and the timers, commands and hints then stop
 * masking work and report the diagnosis. The settings object is replaced whole on every reload,
 * and the reload pushes the new values into the engine, the Core path and the worlds.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.blocks.BlocksEditedEvent;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.knownplayers.KnownPlayer;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.survey.ChunkSurvey;
import Vystorm.vystorm_core.survey.JobOptions;
import Vystorm.vystorm_core.survey.SurveyJob;

import at.pelnolin.vystormantixray.api.AntiXrayView;
import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.MaskBuilder;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.platform.Filter;
import at.pelnolin.vystormantixray.platform.Nms;
import at.pelnolin.vystormantixray.platform.Platform;
import at.pelnolin.vystormantixray.platform.SelfTest;
import at.pelnolin.vystormantixray.platform.Sender;
import at.pelnolin.vystormantixray.platform.Tap;
import at.pelnolin.vystormantixray.reveal.RevealQueue;
import at.pelnolin.vystormantixray.reveal.RevealSearch;
import at.pelnolin.vystormantixray.reveal.SeenMemory;
import at.pelnolin.vystormantixray.reveal.SurveyCells;
import at.pelnolin.vystormantixray.wire.BlockTables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;

/** The full mode: masks the blocks around every player. */
public final class FullMode implements Listener {
	/**
	 * The hosting plugin: its config, logger, scheduler, data folder and service registration are
	 * all reached through this reference.
	 */
	final JavaPlugin owner;

	/**
	 * Nothing else is built here; every other field stays at its default until onEnable and start
	 * fill it in.
	 */
	FullMode(JavaPlugin owner) {
		this.owner = owner;
	}

	/**
	 * Gates the admin commands and the setup hints, and also decides who is told when a live
	 * failure switches the plugin off.
	 */
	static final String ADMIN = "vystormantixray.admin";
	/**
	 * Lets a player switch the real world on for himself with `/antixray see`.
	 */
	static final String SEE = "vystormantixray.see";

	/**
	 * Old nodes that no longer exempt anyone.
	 */
	static final List<String> OLD_NODES = List.of("vystormantixray.bypass",
			"vystormantixray.spectator");
	/**
	 * The lowest Core release that offers what the filter needs.
	 */
	static final String MIN_CORE = "0.71.0";

	// created on enable
	private API core;
	/**
	 * Null until onEnable registers it, which is why hint checks for null before it sends
	 * anything.
	 */
	private Lang lang;
	// The configuration is replaced when it is reloaded.  Volatile storage keeps
	// packet threads and the main thread from working with a partially replaced object.
	volatile Settings settings = Settings.DEFAULT;
	/**
	 * Why the plugin is off, or null while it runs.
	 */
	private volatile String offReason;
	/** The outcome of the self-test against a real chunk. */
	private String selfTest = "not run";
	/**
	 * The language key that explains a start failure.
	 */
	private String startupDiagnosis = "startup-failure";
	/**
	 * The bitset flag the self-test reported, handed to the filter.
	 */
	private boolean bitsetBytes;

	/**
	 * Loaded in onEnable; when loading fails the plugin is off and every later user of nms sees
	 * null.
	 */
	private Nms nms;
	private Filter filter;
	private Sender sender;
	private ClientBlocksHook clientBlocks;
	private SeenStore seenStore;
	/**
	 * Stays null until start() has passed the self-test, and many handlers return early on null to
	 * mean "not started".
	 */
	private Engine engine;
	/**
	 * The mask delivery when the plugin runs on Vystorm Core's packet view, otherwise null
	 * and the own connection handlers do it.
	 */
	private PacketPath corePath;
	/**
	 * Counters and timing samples shared by the engine, the sender, the Core path and the status
	 * and stats commands.
	 */
	final Stats stats = new Stats();
	/**
	 * Keyed by player UUID; a rejoin replaces the entry, so several paths compare viewers.get(id)
	 * against their own Viewer to find out that it went stale.
	 */
	final Map<UUID, Viewer> viewers = new ConcurrentHashMap<>();
	/**
	 * The `/antixray see` toggles, see `SeeToggles`.
	 */
	final SeeToggles see = new SeeToggles();
	/**
	 * Created in start() as two daemon threads that run the reveal searches; shutdownNow in
	 * onDisable interrupts them.
	 */
	private java.util.concurrent.ExecutorService workers;
	/**
	 * The survey listener registration, closed in onDisable.
	 */
	private AutoCloseable listening;
	/**
	 * Cell chunks asked from Core and not answered yet; an entry leaves when the answer
	 * comes or the chunk unloads.
	 */
	private final Map<Map.Entry<UUID, Long>, Boolean> cellsAsked = new ConcurrentHashMap<>();
	/**
	 * Stays null when Core's panels service is not available; openMenu then falls back to status
	 * or the See state.
	 */
	private AdminMenu menu;
	/**
	 * When the plugin started this run.
	 */
	private long started;

	public void onEnable() {
		// The default file is written before it is read, so Settings.read always finds a config on
		// the first run.
		owner.saveDefaultConfig();
		settings = Settings.read(owner.getConfig());
		// The release and the feature are checked together; an older Core without them
		// leaves the plugin off with a readable reason.
		boolean coreOk;
		// An older Core may lack these methods entirely, so a LinkageError counts as "not new
		// enough" instead of failing the enable.
		try {
			coreOk = CoreApi.atLeast(MIN_CORE)
					&& CoreApi.has("world-survey");
		} catch (LinkageError old) {
			coreOk = false;
		}
		if (!coreOk) {
			String found;
			try {
				// Read inside its own try for the same reason: on a very old Core the field itself
				// may not exist.
				found = CoreApi.VERSION;
			} catch (LinkageError old) {
				found = "an older version";
			}
			off("Vystorm Core " + MIN_CORE + " or newer is needed (it brings the world survey;"
					+ " installed: " + found + "); the plugin stays off until Core is updated.");
			return;
		}
		// The release check has passed at this point, so the API is expected to be present.
		core = CoreApi.api().orElseThrow();
		// Update check against the plugin's Spigot resource.
		core.admin().updates().spigot(owner, 140874);
		// The language must be registered before registerSettings and registerCommands, which both
		// hand out lang references.
		lang = core.lang().register(owner);
		// Registered here, not at the end of start(), so the join hint reaches admins while the
		// plugin is off; every handler guards for a missing engine.
		owner.getServer().getPluginManager().registerEvents(this, owner);
		registerSettings();
		registerCommands();
		// Other plugins get the masked view as a service.
		try {
			// A failure here only means other plugins get no masked view; masking itself goes on.
			view = new ViewService(this, core.blocks().states());
			owner.getServer().getServicesManager().register(AntiXrayView.class, view, owner,
					org.bukkit.plugin.ServicePriority.Normal);
		} catch (RuntimeException | LinkageError failure) {
			owner.getLogger().warning("Anti-xray: the view for other plugins is not offered ("
					+ failure + ").");
		}
		// The menu needs only the panels service, and offering it is harmless while the
		// engine is down: its buttons fall back to the admin status.  So it registers before
		// the supported-platform gate.
		try {
			menu = new AdminMenu(this, core.gui().panels());
			menu.register();
		} catch (RuntimeException | LinkageError failure) {
			owner.getLogger().fine("Admin menu not registered: " + failure);
		}
		// On anything but a supported platform the plugin stays off.
		String platform = Platform.check();
		if (platform != null) {
			startupDiagnosis = "unsupported-server";
			off(platform);
			return;
		}
		try {
			// A failure here leaves startupDiagnosis at "startup-failure", so players are shown
			// the generic start problem.
			nms = Nms.load();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			off("this server's internals differ from Paper, Purpur and Spigot 26.2 to 26.4" + " ("
					+ e + "); the plugin stays off.");
			return;
		}
		// The rest starts as a task, outside the enable.
		core.tasks().of(owner, "antixray-start").now(this::start);
	}

	/**
	 * Takes the plugin out of service for the rest of the run, and says why.
	 */
	private void off(String why) {
		// The first reason wins; later calls neither overwrite it nor log again, so the diagnosis
		// keeps the original cause.
		if (offReason != null) {
			return;
		}
		offReason = why;
		owner.getLogger().warning("Anti-xray is OFF: " + why);
	}

	/**
	 * The diagnosis as one line in the recipient's language: a live failure or the startup
	 * diagnosis.
	 */
	String diagnosis(org.bukkit.command.CommandSender sender) {
		// Only the engine's breakdown callback in start() prefixes the reason with "switched
		// itself off", so that text selects the live-failure message; every other reason shows the
		// startup diagnosis key.
		return lang.plain(sender, offReason != null && offReason.startsWith("switched itself off")
				? "live-failure"
				: startupDiagnosis);
	}

	/**
	 * Why the plugin is off, or null while masking runs.
	 */
	String offReason() {
		return offReason;
	}

	/**
	 * The language of this plugin, for everyone who writes to a player.
	 */
	Lang lang() {
		return lang;
	}

	/**
	 * The Core API.
	 */
	API core() {
		return core;
	}

	/**
	 * Both are needed: the engine may exist while the plugin was switched off later, and before
	 * start() finishes there is no engine and no reason.
	 */
	boolean running() {
		return offReason == null && engine != null;
	}

	Engine engine() {
		return engine;
	}

	Nms nms() {
		return nms;
	}

	AdminMenu menu() {
		return menu;
	}

	/**
	 * The view offered to other plugins.
	 */
	private ViewService view;

	private void start() {
		try {
			// Load the spawn chunk of the first world: the self-test reads its packet.
			World first = Bukkit.getWorlds().get(0);
			org.bukkit.Location spawn = first.getSpawnLocation();
			// Getting the chunk loads it. The arithmetic shift turns a block coordinate into a
			// chunk coordinate and rounds down, so block 37 gives chunk 2 and block -17 gives
			// chunk -2.
			first.getChunkAt(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4);
			// The numeric tables mirror this server's registries.
			BlockTables tables = nms.tables();
			// Missing terrain kinds only weaken the mask; the plugin still starts.
			if (!tables.hasTerrain()) {
				owner.getLogger().warning("Anti-xray: the terrain kinds of the blocks could not"
						+ " be read (" + nms.terrainProblem + "); trees are not looked through"
						+ " and hidden cells above the ground are sent as the fill block.");
			}
			// The self-test checks the real packet layout on that chunk.
			SelfTest.dumpDir = owner.getDataFolder().toPath();
			// Throws on any layout mismatch, which the catch below turns into "format-failure";
			// the result carries the summary line and the bitset flag that the filter needs.
			SelfTest.Result st = SelfTest.run(nms, tables, first, spawn.getBlockX() >> 4,
					spawn.getBlockZ() >> 4, fill(first));
			selfTest = st.summary();
			bitsetBytes = st.bitsetBytes();
			owner.getLogger().info("Self-test " + selfTest);
			// The callback turns the plugin off at once, while runTask moves the unmasking and the
			// admin messages onto the server thread where player calls belong, whatever thread the
			// engine reports from.
			this.engine = new Engine(tables, stats, why -> {
				// A live failure switches the plugin off and shows every viewer the real world again.
				off("switched itself off: " + why);
				org.bukkit.Bukkit.getScheduler().runTask(owner, () -> {
					for (Viewer v : viewers.values()) {
						unmask(v, true);
					}
					for (org.bukkit.entity.Player online : org.bukkit.Bukkit.getOnlinePlayers()) {
						if (online.hasPermission(ADMIN)) {
							lang.send(online, "live-failure");
						}
					}
				});
			});
			// Converts milliseconds to nanoseconds, for example 250 ms becomes 250,000,000 ns;
			// reload() repeats this conversion.
			engine.holdNanos = settings.holdMillis() * 1_000_000L;
			engine.hideEntities = settings.entities();
			engine.warnings = line -> owner.getLogger().warning(line);
			// Must exist before applyMemory, which loads the online players' files through it.
			seenStore = new SeenStore(core, owner.getDataFolder().toPath().resolve("seen"),
					owner.getLogger());
			applyMemory();
		} catch (Throwable failure) {
			// Any linkage, parsing or validation failure leaves all packets untouched; masking
			// starts only after the real chunk path validates.
			startupDiagnosis = "format-failure";
			selfTest = "FAILED: " + failure;
			off("the self-test with a real chunk failed (" + failure + "); nothing is masked.");
			owner.getLogger().log(Level.WARNING, "Self-test", failure);
			return;
		}
		// Built only after the self-test, with the bitset flag that test reported.
		this.filter = new Filter(nms, engine, bitsetBytes);
		// The lambda gives the sender the time of the latest edit around a chunk, read from the
		// engine's edit log.
		this.sender = new Sender(nms, stats,
				(world, x, z) -> engine.edits.lastAround(world, x, z));
		// Core's client blocks are optional.
		boolean cb;
		try {
			// An older Core without the feature check counts as having no client blocks.
			cb = CoreApi.has("client-blocks");
		} catch (LinkageError old) {
			cb = false;
		}
		if (cb) {
			try {
				// A failure here leaves clientBlocks null, so the plugin runs without Core's
				// client blocks.
				this.clientBlocks = new ClientBlocksHook(core, nms::dataId, stats,
						line -> owner.getLogger().warning(line));
			} catch (RuntimeException | LinkageError e) {
				owner.getLogger().warning("Anti-xray: Vystorm Core's client blocks are not"
						+ " used (" + e + ").");
			}
		}
		// Core's packet view delivers the mask when it can, see viaCore.
		this.corePath = viaCore(clientBlocks != null)
				? CoreViewHook.start(this, core, engine, nms, settings.holdMillis())
				: null;
		// Logged when Core offers a packet view but viaCore still chose the own handlers because
		// client blocks are in use.
		if (corePath == null && clientBlocks != null && packetView()) {
			owner.getLogger().info(
					"Anti-xray keeps its own handlers: Vystorm Core's packet view cannot pass"
							+ " Core client blocks (portal views) below ground yet.");
		}
		if (corePath != null) {
			owner.getLogger().info("Anti-xray " + corePath.describe()
					+ "; its own handlers stay out of the connections.");
		}
		// Daemon threads keep a stuck search from holding the JVM open on shutdown.
		this.workers = java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
			Thread t = new Thread(r, "VystormAntiXray search");
			t.setDaemon(true);
			return t;
		});
		// Worlds loaded later are added by onWorldLoad.
		for (World w : Bukkit.getWorlds()) {
			addWorld(w);
		}
		core.survey().require(owner);
		// Attempt zero; listen reschedules itself with higher numbers while Core's survey is not
		// ready.
		listen(0);
		var stages = core.priority().stages();
		// Same-stage event handlers have undefined order, so conflicting mutations use Core's staged bus.
		stages.handle(owner, PlayerTeleportEvent.class, EventStage.PROTECT, this::beforeTeleport);
		stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::broken);
		stages.handle(owner, EntityExplodeEvent.class, EventStage.OBSERVE,
				event -> exploded(event.getLocation().getWorld(), event.blockList()));
		stages.handle(owner, BlockExplodeEvent.class, EventStage.OBSERVE,
				event -> exploded(event.getBlock().getWorld(), event.blockList()));
		// Placed blocks, pistons, falling blocks and endermen.
		stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, event -> edited(event.getBlock()));
		stages.handle(owner, BlockPistonExtendEvent.class, EventStage.OBSERVE, event -> {
			edited(event.getBlock());
			for (Block b : event.getBlocks()) {
				edited(b);
			}
		});
		stages.handle(owner, BlockPistonRetractEvent.class, EventStage.OBSERVE, event -> {
			edited(event.getBlock());
			for (Block b : event.getBlocks()) {
				edited(b);
			}
		});
		stages.handle(owner, EntityChangeBlockEvent.class, EventStage.OBSERVE,
				event -> edited(event.getBlock()));

		// Timer periods are in server ticks, twenty to a second: 20*300 is every five minutes, and
		// the retire task starts after one minute and then runs every hour.
		TaskGroup tasks = core.tasks().of(owner, "antixray");
		tasks.timer(1L, 1L, this::tick); // sending, every tick
		tasks.timer(2L, 2L, this::eyes); // player moves, every two ticks
		tasks.timer(5L, 5L, this::entities); // entity hiding
		tasks.timer(10L, 10L, this::slow); // asks, stuck checks
		tasks.timer(20L, 20L, this::decideAll); // mask decisions
		tasks.timer(40L, 40L, this::seeTick); // See reminders and the time limit
		tasks.timer(20L * 60L, 20L * 60L, this::reportFailures); // failure summary
		tasks.timer(20L * 300L, 20L * 300L, () -> saveSeen(false)); // periodic save
		tasks.timer(20L * 60L, 20L * 3600L, () -> { // retire old seen files
			if (!settings.memory()) {
				return;
			}
			// Days to milliseconds, for example 30 days is 2,592,000,000 ms; a limit of zero
			// yields a cutoff of 0 instead of "now".
			long age = settings.memoryMaxDays() * 86_400_000L;
			long cutoff = age == 0 ? 0 : System.currentTimeMillis() - age;
			// Runs on the seen writer so retiring stays in order with the queued file writes.
			seenWriter.execute(() -> seenStore.retire(cutoff));
		});
		// Players who were online before start() get a Viewer and their held chunks sent again,
		// masked.
		for (Player p : Bukkit.getOnlinePlayers()) {
			join(p, true);
		}
		this.started = System.currentTimeMillis();
		// Protection off in the config is a normal state, not a failure, so it is only logged.
		if (!settings.protection()) {
			owner.getLogger().info("Anti-xray is installed and switched OFF. Switch it on for"
					+ " everyone with /antixray on.");
		}
	}

	/**
	 * Whether the mask goes through Vystorm Core's packet view instead of the own handlers.
	 */
	static boolean viaCore(boolean clientBlocks) {
		// Worked through: with a packet view and no ownHandlers property, a server without client
		// blocks uses Core's path; with client blocks it uses Core's path only when the coreView
		// property is set; without a packet view it never does.
		if (packetView() && !Boolean.getBoolean("vystormantixray.ownHandlers")) {
			return !clientBlocks || Boolean.getBoolean("vystormantixray.coreView");
		}
		return false;
	}

	/**
	 * Whether outbound packet interception is available on this server.
	 */
	static boolean packetView() {
		try {
			// Checked on every call; an older Core without the method counts as no packet view.
			return CoreApi.has("packet-view");
		} catch (LinkageError old) {
			return false;
		}
	}

	/**
	 * A player whose held chunks are sent again, a few per tick.
	 */
	private record Refresh(Viewer viewer, UUID world, java.util.Iterator<Long> chunks) {
	}

	/**
	 * Insertion order gives round robin: refreshChunks polls the first entry and puts it back at
	 * the end. A new resend for a player replaces his pending entry.
	 */
	private final java.util.LinkedHashMap<UUID, Refresh> refreshes =
			new java.util.LinkedHashMap<>();

	/**
	 * Spreads re-sent chunks over ticks, closest first (what he looks at does not stutter).
	 */
	void refreshChunks() {
		// At most sixteen chunks go out per tick across all players, and an entry that is dropped
		// still uses one slot of the budget.
		for (int budget = 0; budget < 16 && !refreshes.isEmpty(); budget++) {
			Refresh work = refreshes.pollFirstEntry().getValue();
			Viewer v = work.viewer();
			Player player = v.player;
			// A stale entry is dropped and not put back: the viewer was replaced, the player went
			// offline or changed world, or the iterator ran out.
			if (viewers.get(v.id) != v || !player.isOnline() || !work.world().equals(
					player.getWorld().getUID()) || !work.chunks().hasNext()) {
				continue; // left, changed world, or already served
			}
			long key = work.chunks().next();
			// On Core's path the chunk is re-sent by key; on the own path only if the viewer still
			// holds it, since it may have unloaded since the list was made.
			if (corePath != null) {
				corePath.resend(player, key);
			} else if (v.heldChunks.contains(key)) {
				sender.resend(v, player.getWorld(), ViewerState.keyX(key), ViewerState.keyZ(key));
			}
			if (work.chunks().hasNext()) {
				refreshes.put(v.id, work); // round robin across the players who are refreshing
			}
		}
	}

	/**
	 * Sends every chunk the player holds again, closest first, through `refreshChunks`.
	 */
	int resend(Viewer v, Player p) {
		// The held set comes from the viewer's own tracking, or from Core when Core's packet view
		// delivers the mask.
		Set<Long> held = corePath == null ? v.heldChunks : corePath.held(p);
		int x = p.getLocation().getBlockX() >> 4;
		int z = p.getLocation().getBlockZ() >> 4;
		java.util.List<Long> nearby = new java.util.ArrayList<>(held);
		// Sorted by straight-line distance in chunks; with the player in chunk (0,0), chunk (3,4)
		// at distance 5 comes before chunk (6,0) at distance 6.
		nearby.sort(java.util.Comparator.comparingDouble(
				k -> Math.hypot(ViewerState.keyX(k) - x, ViewerState.keyZ(k) - z)));
		refreshes.put(v.id, new Refresh(v, p.getWorld().getUID(), nearby.iterator()));
		// The count of chunks queued for refreshChunks, not of chunks already sent.
		return nearby.size();
	}

	/**
	 * A player Core's packet view could not tap: kicked from a protected world, otherwise
	 * admitted unmasked.
	 */
	void notTappedByCore(org.bukkit.entity.Player p, String why) {
		// Masking is dropped for the viewer first, so no timer treats him as masked.
		Viewer v = viewers.get(p.getUniqueId());
		if (v != null) {
			v.tapped = false;
			v.masked = false;
		}
		// Kicked only when he should be masked and his world is protected; otherwise he stays,
		// unmasked, and the failure is counted.
		if (wantMasked(p) && settings.protects(p.getWorld().getName())) {
			recordFailure(why, p.getName(), "disconnected from protected world");
			p.kickPlayer(lang.plain(p, "filter-disconnect"));
		} else {
			recordFailure(why, p.getName(), "admitted without masking");
		}
	}

	public void onDisable() {
		// Folded failures are logged before anything shuts down.
		reportFailures();
		if (engine != null && seenStore != null) {
			for (Viewer v : viewers.values()) {
				if (v.player != null) {
					// Each viewer's current mask goes into the memory before the final save.
					engine.rememberAll(v);
				}
			}
			// Shutting down and waiting for queued flushes keeps them from running concurrently
			// with the synchronous save right after.
			seenWriter.shutdown();
			try {
				seenWriter.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored instead of being swallowed.
				Thread.currentThread().interrupt();
			}
			saveSeen(true);
		}
		// A See reveal ends with the plugin: toggles must not survive a stop or reload.
		for (SeeToggles.On o : see.all()) {
			seeOff(o.id(), "the plugin stops (server stop or reload)");
		}
		// Queues are emptied before Core's path closes so no reveal goes out during the stop;
		// failures of an older Core are ignored.
		if (corePath != null) {
			for (Viewer v : viewers.values()) {
				v.queue.clear();
			}
			try {
				corePath.stopping();
				corePath.close();
			} catch (RuntimeException | LinkageError ignored) {
			}
		}
		for (Viewer v : viewers.values()) {
			if (v.player == null) {
				continue;
			}
			v.queue.clear();
			try {
				// The own Tap is attached only when Core's path is not in use.
				if (nms != null && corePath == null) {
					Tap.detach(nms.channel(v.player));
				}
			} catch (RuntimeException ignored) {
			}
			try {
				showAll(v);
			} catch (RuntimeException ignored) {
			}
		}
		try {
			if (listening != null) {
				listening.close();
			}
		} catch (Exception ignored) {
		}
		if (workers != null) {
			// Interrupts running searches; the pool is not reused.
			workers.shutdownNow();
		}
	}

	/**
	 * Registers the survey listener and takes the surveys Core already holds for loaded
	 * chunks; retries while Core's survey is not ready.
	 */
	private void listen(int attempt) {
		try {
			// Core throws IllegalStateException while its survey is not running yet, which leads
			// to the retry below.
			listening = SurveyHook.listen(core, owner, this::record);
			// Surveys Core already holds for the loaded chunks.
			for (World w : Bukkit.getWorlds()) {
				for (org.bukkit.Chunk c : w.getLoadedChunks()) {
					// Chunks loaded before the listener existed get their cached survey through
					// the same record path.
					core.survey().rooms().cached(w, c.getX(), c.getZ()).ifPresent(this::record);
				}
			}
		} catch (IllegalStateException notYet) {
			// The listener needs Core's survey. Retry briefly if Core is still starting.
			if (attempt > 200) {
				off("Vystorm Core's world survey did not start (" + notYet.getMessage() + ").");
				return;
			}
			// One retry per tick; after attempt 200 the next failure turns the plugin off, about
			// ten seconds at twenty ticks a second.
			Bukkit.getScheduler().runTaskLater(owner, () -> listen(attempt + 1), 1L);
		}
	}

	/**
	 * Stores a fresh survey and marks the chunk and its neighbours for correction.
	 */
	private void record(ChunkSurvey s) {
		// A survey is ignored for worlds without masks, and when WorldMasks does not take it.
		WorldMasks wm = engine.world(s.worldId());
		if (wm == null || !wm.put(s)) {
			return;
		}
		// Without viewers no one holds a mask that could need repair.
		if (viewers.isEmpty()) {
			return;
		}
		// A fresh survey (this chunk and its neighbours: base board and exposure changed) marks all knowing
		// players for repair.
		engine.dirty(s.worldId(), s.chunkX(), s.chunkZ());
		// Neighbours are marked too, because their exposure depends on this chunk.
		for (int[] o : MaskBuilder.OFFSETS) {
			engine.dirty(s.worldId(), s.chunkX() + o[0], s.chunkZ() + o[1]);
		}
	}

	/**
	 * The fill blocks hidden cells are sent as, per dimension.
	 */
	int[] fill(World w) {
		// Sections are the height divided by sixteen; an overworld from -64 to 320 has 384 / 16 =
		// 24 sections. The overworld passes two block ids (stone and deepslate), the other
		// dimensions the same id twice.
		int minY = w.getMinHeight();
		int sections = (w.getMaxHeight() - minY) >> 4;
		return switch (w.getEnvironment()) {
			case NETHER -> MaskBuilder.fill(minY, sections, nms.defaultId("NETHERRACK"),
					nms.defaultId("NETHERRACK"));
			case THE_END -> MaskBuilder.fill(minY, sections, nms.defaultId("END_STONE"),
					nms.defaultId("END_STONE"));
			default -> MaskBuilder.fill(minY, sections, nms.defaultId("STONE"),
					nms.defaultId("DEEPSLATE"));
		};
	}

	private void addWorld(World w) {
		int minY = w.getMinHeight();
		int sections = (w.getMaxHeight() - minY) >> 4;
		// computeIfAbsent keeps the existing masks when a world is added again; the source lambda
		// asks Core's open cells for a chunk and gives null when Core has none.
		engine.worlds.computeIfAbsent(w.getUID(), id -> new WorldMasks(id, minY, sections,
				fill(w), (cx, cz) -> core.survey().openCells().chunk(w, cx, cz).orElse(null)));
		// Recomputed on every call, so the protected set always follows the current settings.
		if (settings.protects(w.getName())) {
			engine.protectedWorlds.add(w.getUID());
		} else {
			engine.protectedWorlds.remove(w.getUID());
		}
		// Maps the dimension in packets back to a world; a failure only costs that lookup.
		try { // an unknown dimension is followed by the player's position instead
			engine.dimensions.put(nms.dimension(w),
					new Engine.Dim(w.getUID(), minY, sections));
		} catch (RuntimeException e) {
			owner.getLogger().warning("Anti-xray: the dimension of world " + w.getName()
					+ " is not known (" + e + "); a player who enters it is followed by his"
					+ " position instead");
		}
	}

	/**
	 * Applies which worlds are protected right now; masked players in a changed world get
	 * their chunks again.
	 */
	private void applyWorlds() {
		// Called from reload before start() finished as well, hence the engine check.
		if (engine == null) {
			return;
		}
		for (World w : Bukkit.getWorlds()) {
			boolean now = settings.protects(w.getName());
			boolean was = engine.protectedWorlds.contains(w.getUID());
			// Only worlds whose state changed touch their players.
			if (now == was) {
				continue;
			}
			if (now) {
				engine.protectedWorlds.add(w.getUID());
			} else {
				engine.protectedWorlds.remove(w.getUID());
			}
			for (Viewer v : viewers.values()) {
				if (v.player == null || !v.masked || !w.getUID().equals(v.player.getWorld()
						.getUID())) {
					continue;
				}
				// The pending reveals and the stored mask no longer fit the world's new state.
				v.queue.clear();
				// Leaving protection also shows the hidden entities again before the chunks go
				// out.
				if (!now) {
					showAll(v);
				}
				// The old mask state is dropped so resend builds it anew under the new world
				// state.
				v.state.clear();
				resend(v, v.player);
			}
		}
	}

	@EventHandler
	public void onWorldLoad(org.bukkit.event.world.WorldLoadEvent e) {
		// Worlds loaded before start() are covered by its own loop.
		if (engine != null) {
			addWorld(e.getWorld());
		}
	}

	@EventHandler
	public void onUnload(org.bukkit.event.world.ChunkUnloadEvent e) {
		if (engine == null) {
			return;
		}
		WorldMasks wm = engine.world(e.getWorld().getUID());
		if (wm != null) {
			// The survey mask of an unloaded chunk is dropped, and its pending cell request is
			// forgotten so a later load can ask again.
			wm.remove(e.getChunk().getX(), e.getChunk().getZ());
		}
		cellsAsked.remove(Map.entry(e.getWorld().getUID(),
				ViewerState.key(e.getChunk().getX(), e.getChunk().getZ())));
	}

	/**
	 * LOWEST runs this before other plugins' join handlers, so the Viewer and tap exist when they
	 * act.
	 */
	@EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
	public void onJoin(PlayerJoinEvent e) {
		if (engine != null) {
			join(e.getPlayer(), false);
		}
		// Runs even before the engine exists, so an admin learns why the plugin is not running.
		hint(e.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Removed first so no timer picks up this viewer again.
		Viewer v = viewers.remove(e.getPlayer().getUniqueId());
		if (v != null && engine != null && engine.memory != null) {
			engine.rememberAll(v); // chunks still in memory are worth keeping as they are
			// Unloads the player's memory after staging it, and writes it on the seen writer.
			saveOne(v.id, true, false);
		}
		seeOff(e.getPlayer().getUniqueId(), "left the server"); // never persisted, on purpose
		if (v != null) {
			// A player who left must not keep unsent reveals.
			v.queue.clear();
		}
		// Nobody keeps a hide record of the player who left.
		for (Viewer o : viewers.values()) {
			// Other viewers' hide records of him would otherwise keep his UUID.
			o.hiddenEntities.remove(e.getPlayer().getUniqueId());
			o.hiddenPlayers.remove(e.getPlayer().getUniqueId());
		}
	}

	/**
	 * Cancels a change into a protected world while the player's connection is not tapped
	 * yet: his chunks there would go out unmasked.
	 */
	void beforeTeleport(org.bukkit.event.player.PlayerTeleportEvent event) {
		Player player = event.getPlayer();
		org.bukkit.Location dest = event.getTo();
		Viewer v = viewers.get(player.getUniqueId());
		// Cancels only a change to another world, for a known viewer whose tap is missing or still
		// pending, who should be masked, and whose destination is protected.
		if (dest != null && dest.getWorld() != player.getWorld() && v != null
				&& (!v.tapped || v.awaitingAttach) && wantMasked(player)
				&& settings.protects(dest.getWorld().getName())) {
			// Cancel instead of entering a world while this plugin's handler is not attached.
			event.setCancelled(true);
			if (corePath == null) {
				// On the own path the tap is tried again; on Core's path this plugin cannot
				// re-tap, so the player is kicked.
				join(player, false); // try the tap again
			} else {
				player.kickPlayer(lang.plain(player, "filter-disconnect"));
			}
			return;
		}
	}

	@EventHandler
	public void onWorldChange(org.bukkit.event.player.PlayerChangedWorldEvent e) {
		// A player without a Viewer was never tapped by this plugin.
		Viewer v = viewers.get(e.getPlayer().getUniqueId());
		if (v == null) {
			return;
		}
		// Reveals queued for the old world must not go out in the new one.
		v.queue.clear();
		// An untapped player who should be masked is kicked from a protected world.
		v.masked = v.tapped && wantMasked(e.getPlayer());
		if (!v.tapped && wantMasked(e.getPlayer())
				&& settings.protects(e.getPlayer().getWorld().getName())) {
			e.getPlayer().kickPlayer(lang.plain(e.getPlayer(), "filter-disconnect"));
		}
	}

	/**
	 * Registers a player who may be masked and taps his connection.  `resend` sends the
	 * chunks the player already holds again; it is used for players who were online before
	 * the plugin started.
	 */
	Viewer join(Player p, boolean resend) {
		// Attempt zero; notTapped raises the count on each retry.
		return join(p, resend, 0);
	}

	private Viewer join(Player p, boolean resend, int attempt) {
		SeenMemory memory = engine.memory;
		// Skips the disk read when onPreLogin already loaded the player.
		if (memory != null && !memory.has(p.getUniqueId())) {
			seenStore.load(memory, p.getUniqueId()); // a player already loaded by preLogin does not cost a second read
		}
		World w = p.getWorld();
		// Sections from the world's height as in fill, and a sink that hands packets to nms for
		// this player.
		Viewer v = new Viewer(p, w.getUID(), w.getMinHeight(), (w.getMaxHeight() - w.getMinHeight())
				>> 4, packet -> nms.send(p, packet));
		// The new Viewer replaces the old one, so every stale-viewer check bound to the old one
		// now fails.
		Viewer old = viewers.put(p.getUniqueId(), v);
		if (old != null) {
			old.queue.clear(); // the old viewer's pending reveals are void
		}
		if (old != null) {
			// The chunks the client held stay known across the replacement.
			v.heldChunks.addAll(old.heldChunks);
			// An attach still pending carries over.
			v.awaitingAttach = old.awaitingAttach || !old.tapped;
		}
		// Only the own path seeds the held chunks; Core's path keeps its own held set.
		if (resend && corePath == null) {
			try {
				// The chunks the client holds.
				v.heldChunks.addAll(p.getSentChunkKeys());
			} catch (LinkageError unavailable) {
				// Without getSentChunkKeys: the loaded chunks within view distance.
				int cx = p.getLocation().getBlockX() >> 4;
				int cz = p.getLocation().getBlockZ() >> 4;
				int distance = org.bukkit.Bukkit.getViewDistance();
				// The fallback square: with view distance 10 it checks 21 x 21 = 441 chunks and
				// keeps the loaded ones.
				for (int x = cx - distance; x <= cx + distance; x++) {
					for (int z = cz - distance; z <= cz + distance; z++) {
						if (w.isChunkLoaded(x, z)) {
							v.heldChunks.add(ViewerState.key(x, z));
						}
					}
				}
			}
		}
		// Set before the attach and reset on failure, so decide and beforeTeleport treat the
		// player as tapped during the attach.
		v.tapped = true;
		v.masked = wantMasked(p);
		v.cells.on(clientBlocks != null);
		// Core taps the connection itself, so the own Tap is skipped.
		if (corePath != null) {
			corePath.joined(v, p);
			if (resend && v.masked) {
				resend(v, p);
			}
			return v;
		}
		// Tap may report a failure later from another thread; the report is moved to the main
		// thread, carrying the attempt count.
		java.util.function.Consumer<String> failed = reason -> Bukkit.getScheduler().runTask(owner,
				() -> notTapped(p, v, reason, attempt));
		try {
			// Returns null when the handler is attached and the reason text otherwise.
			String why = Tap.attach(filter, engine, v, nms.channel(p), failed);
			if (why != null) {
				v.tapped = false;
				v.masked = false;
				failed.accept(why);
			}
		} catch (RuntimeException e) {
			v.tapped = false;
			v.masked = false;
			failed.accept(e.toString());
		}
		// A retry that attached is logged on the connection's own thread.
		if (attempt > 0 && v.tapped) {
			try {
				// Queued on the connection's event loop, so awaitingAttach is read there and not
				// on the main thread.
				nms.channel(p).eventLoop().execute(() -> {
					if (!v.awaitingAttach) {
						owner.getLogger().info("Anti-xray connection filter recovered for "
								+ v.name);
					}
				});
			} catch (RuntimeException ignored) {
			}
		}
		// The resend only happens for a masked viewer on a plugin that has a sender.
		if (resend && v.masked && sender != null) {
			resend(v, p);
		}
		return v;
	}

	/**
	 * One group of identical filter failures: the first is logged in full, the rest are
	 * counted per player.
	 */
	private record FailureGroup(String cause, String outcome) {
	}

	/**
	 * Failure groups seen since the last report; emptied by `reportFailures`.
	 */
	private final Map<FailureGroup, Map<String, Integer>> failures = new HashMap<>();

	/**
	 * Reports the first failure of a group in full and counts the rest silently.
	 */
	private synchronized void recordFailure(String cause, String player, String outcome) {
		// Synchronized because search workers report failures too, not just the main thread.
		FailureGroup group = new FailureGroup(cause, outcome);
		Map<String, Integer> counts = failures.computeIfAbsent(group, key -> new TreeMap<>());
		// An empty count map means the first occurrence since the last report, which is logged in
		// full.
		if (counts.isEmpty()) {
			owner.getLogger().warning("Anti-xray: " + cause + " (" + player + ", "
					+ outcome + ")");
		}
		// For example three failures of one player in a group give a count of 3 in the next
		// report.
		counts.merge(player, 1, Integer::sum);
	}

	/**
	 * Repeats every failure group folded away once, with its players and counts.
	 */
	private synchronized void reportFailures() {
		// After the clear, the next occurrence of any group is logged in full again.
		failures.forEach((group, players) -> owner.getLogger().warning("Anti-xray: "
				+ group.cause() + " / " + group.outcome() + " / players and occurrences "
				+ players));
		failures.clear();
	}

	private void notTapped(Player p, Viewer v, String why, int attempt) {
		v.tapped = false;
		v.masked = false;
		// The failure belongs to a viewer that was replaced or a player who left; nothing more to
		// do.
		if (!p.isOnline() || viewers.get(p.getUniqueId()) != v) {
			return;
		}
		// Attempts 0, 1 and 2 retry after 20 ticks; the failure of attempt 3 ends in a kick or in
		// admission unmasked.
		if (attempt < 3) {
			recordFailure(why, p.getName(), "retrying connection filter");
			Bukkit.getScheduler().runTaskLater(owner, () -> {
				if (p.isOnline() && viewers.get(p.getUniqueId()) == v) {
					join(p, true, attempt + 1);
				}
			}, 20L);
			return;
		}
		if (wantMasked(p) && settings.protects(p.getWorld().getName())) {
			recordFailure(why, p.getName(), "disconnected from protected world");
			p.kickPlayer(lang.plain(p, "filter-disconnect"));
		} else {
			recordFailure(why, p.getName(), "admitted without masking");
		}
	}

	/**
	 * Players already told about an old node in this run.
	 */
	private final java.util.Set<UUID> hinted = java.util.concurrent.ConcurrentHashMap
			.newKeySet();
	/**
	 * Wall-clock milliseconds of the last self-test rerun, limiting reruns to one a minute.
	 */
	private long lastRecheck;
	/**
	 * Counts ticks while the plugin runs; edit batches and the sender measure time with it.
	 */
	private long ticks;

	/**
	 * Logs old bypass nodes a player carries, and tells an admin once per reason why the
	 * plugin does not protect.
	 */
	void hint(Player p) {
		for (String node : OLD_NODES) {
			// isPermissionSet counts only nodes set explicitly. The key joins the player's high
			// UUID bits with the node's hash, so each player and node pair is logged once per run.
			if (p.isPermissionSet(node) && p.hasPermission(node) && hinted.add(
					new UUID(p.getUniqueId().getMostSignificantBits(), node.hashCode()))) {
				owner.getLogger().info("Anti-xray: " + p.getName() + " is granted " + node
						+ ", which exempts nobody since 0.1.1 (" + p.getName()
						+ " is masked like every player)."
						+ " The real world is now switched on per player with /antixray see"
						+ " (permission vystormantixray.see).");
			}
		}
		// Setup help follows the same permission that enables the menu and status commands.  The per-player marker
		// prevents repeated login messages while restoring the message after the condition changes again.
		if (lang == null || !p.hasPermission(ADMIN)) {
			return;
		}
		// The marker lives in the player's persistent data, so the notice is not repeated on every
		// join or restart.
		var key = new org.bukkit.NamespacedKey(owner, "setup-notice");
		var data = p.getPersistentDataContainer();
		// Each distinct reason is remembered on its own.
		String reason = offReason != null ? offReason
				: settings.protection() ? null : "disabled";
		// Running and protected: the marker is removed so the next problem is announced again.
		if (reason == null) {
			data.remove(key); // healthy again, and protected again: the next notice must count as new
			return;
		}
		var type = org.bukkit.persistence.PersistentDataType.STRING;
		// The same reason as the last notice stays silent.
		if (reason.equals(data.get(key, type))) {
			return;
		}
		data.set(key, type, reason);
		if (offReason != null) {
			lang.send(p, "hint-broken", "reason", diagnosis(p));
		} else if (!settings.protection()) {
			lang.send(p, "hint-off", "world", p.getWorld().getName());
		}
	}

	/**
	 * Whether this player must be masked right now.
	 */
	boolean wantMasked(Player p) {
		// Passes the running state as offReason null and an existing engine, together with the
		// protection switch and the See toggles.
		return MaskRule.masked(p, offReason == null && engine != null,
				settings.protection(), see);
	}

	/**
	 * The live mask state for menu rows, including players who already left.
	 */
	boolean wantMasked(UUID id) {
		return MaskRule.masked(id, offReason == null && engine != null,
				settings.protection(), see);
	}

	/**
	 * Every second: decides for every online player whether he is masked.
	 */
	private void decideAll() {
		// Runs every second, and after reloads.
		for (Player p : Bukkit.getOnlinePlayers()) {
			decide(p);
		}
	}

	/**
	 * Reconciles one viewer's mask state after a world or `See` change.
	 */
	void apply(Viewer v) {
		// Online viewers go through decide, which also re-sends chunks; a viewer without a player
		// only has its flags changed.
		if (v.player != null) {
			decide(v.player);
			return;
		}
		boolean want = wantMasked(v.id);
		if (want == v.masked) {
			return;
		}
		if (want) {
			v.revealAll = false;
			v.masked = true;
			v.lastEyeCell = Long.MIN_VALUE;
		} else {
			unmask(v, false);
		}
	}

	void decide(Player p) {
		Viewer v = viewers.get(p.getUniqueId());
		// An untapped viewer is left to the join tap and its retries.
		if (v == null || !v.tapped) {
			return; // the join tap has not decided yet; its own resend stands
		}
		boolean want = wantMasked(p);
		if (want == v.masked) {
			return;
		}
		if (want) {
			// The mask state is cleared so the re-sent chunks are masked from scratch.
			v.state.clear(); // the chunks come again, masked
			v.revealAll = false;
			v.masked = true;
			// Long.MIN_VALUE differs from the last eye cell, so the next eyes() pass does not skip
			// the search as an unchanged cell.
			v.lastEyeCell = Long.MIN_VALUE;
			resend(v, p);
		} else {
			unmask(v, true);
		}
	}

	/**
	 * Stops masking a viewer and forgets his mask; optionally sends his chunks again so the
	 * real blocks show at once.
	 */
	void unmask(Viewer v, boolean resend) {
		// masked goes false first so the tick stops sending reveals, then the queue, the hidden
		// entities and the state go before the chunks are re-sent.
		v.masked = false;
		v.queue.clear();
		showAll(v);
		v.state.clear();
		// The resend needs an online player and a sender.
		if (resend && v.player != null && v.player.isOnline() && sender != null) {
			resend(v, v.player);
		}
	}

	/**
	 * Makes the hidden entities visible again.
	 */
	private void showAll(Viewer v) {
		// Hides were only ever made for online players.
		if (v.player == null) {
			return;
		}
		// Iterates over a copy, then clears the set.
		for (UUID id : new java.util.ArrayList<>(v.hiddenEntities)) {
			org.bukkit.entity.Entity e = org.bukkit.Bukkit.getEntity(id);
			if (e != null) {
				v.player.showEntity(owner, e);
			}
		}
		v.hiddenEntities.clear();
		v.hiddenPlayers.clear();
		// Entities whose spawn was suppressed are sent again.  Snapshot and clear first so an
		// add arriving during the repair goes into the emptied set instead of being lost.
		java.util.Set<Integer> missing;
		synchronized (v.suppressedAdds) {
			missing = java.util.Set.copyOf(v.suppressedAdds);
			v.suppressedAdds.clear();
		}
		if (!missing.isEmpty()) {
			for (org.bukkit.entity.Entity entity : v.player.getWorld().getEntities()) {
				// Hiding and then showing again makes the server send the entity to the player;
				// the player's own entity is skipped.
				if (missing.contains(entity.getEntityId()) && !v.player.equals(entity)) {
					v.player.hideEntity(owner, entity);
					v.player.showEntity(owner, entity);
				}
			}
		}
	}

	/**
	 * Every tick: refreshes, self-test rechecks, corrections and sending.
	 */
	private void tick() {
		// Runs even while the plugin is off, so the chunk resends queued by a live failure's
		// unmask still go out.
		refreshChunks();
		if (offReason != null) {
			return;
		}
		// recheck() can call breakdown, which sets offReason, hence the second check after it.
		if (engine.recheck.get() && System.currentTimeMillis() - lastRecheck > 60000) {
			// A packet could not be read: run the self-test again, at most once a minute.
			engine.recheck.set(false);
			lastRecheck = System.currentTimeMillis();
			recheck();
			if (offReason != null) {
				return;
			}
		}
		// One batch of explosion blocks per tick.
		processBlastBatch();
		if (clientBlocks != null) {
			clientBlocks.tick(viewers.values());
		}
		this.ticks++;
		// The sender gets the tick count along with its call.
		sender.tick(ticks);
		edits();
		// Light frames held back for masked chunks.
		for (Viewer v : viewers.values()) {
			if (v.lightLater.size() == 0) {
				continue;
			}
			// An offline viewer is looked up by the world of its state; an online player's current
			// world is used otherwise.
			World lw = v.player != null
					? (v.player.isOnline() ? v.player.getWorld() : null)
					: org.bukkit.Bukkit.getWorld(v.state.world());
			if (v.masked && !v.revealAll && lw != null) {
				sender.flushLight(v, lw);
			} else {
				v.lightLater.clear(); // not masked anymore
			}
		}
		// Chunks asked again, at most eight per tick, oldest first.
		java.util.Iterator<Engine.Retry> it = engine.retries.iterator();
		for (int r = 0; it.hasNext() && r < 8; r++) {
			Engine.Retry e = it.next();
			it.remove();
			Viewer v = viewers.get(e.viewer());
			World w = org.bukkit.Bukkit.getWorld(e.world());
			// Skipped when the viewer left or is no longer in the chunk's world.
			if (v == null || v.player == null || !v.player.isOnline() || w == null
					|| !w.equals(v.player.getWorld())) {
				continue;
			}
			var lc = nms.chunkNow(nms.level(w), ViewerState.keyX(e.chunk()),
					ViewerState.keyZ(e.chunk()));
			// chunkNow gives null for a chunk not loaded on the server, and the retry is then
			// dropped.
			if (lc != null) {
				v.sink.accept(nms.chunkPacket(nms.level(w), lc));
				stats.inc("chunksAskedAgain");
			}
		}
		// Handed the current time to release the resends it holds.
		engine.releaseResends(System.currentTimeMillis());

		if (corePath != null) {
			try {
				corePath.tick();
			} catch (RuntimeException | LinkageError failed) {
				engine.warn("core path tick", "Anti-xray: the Core path tick failed (" + failed
						+ ").");
			}
		}
		// Chunks to send again to every masked viewer who holds them, at most sixteen per tick.
		java.util.Iterator<Map.Entry<UUID, Long>> resendIt = engine.resend.iterator();
		for (int rs = 0; resendIt.hasNext() && rs < 16; rs++) {
			Map.Entry<UUID, Long> e = resendIt.next();
			resendIt.remove();
			World w = org.bukkit.Bukkit.getWorld(e.getKey());
			if (w == null) {
				continue;
			}
			int cx = ViewerState.keyX(e.getValue());
			int cz = ViewerState.keyZ(e.getValue());
			// Lazy fetch: only when some viewer holds the chunk.
			Object lc = null;
			for (Viewer v : viewers.values()) {
				if (!v.masked || v.revealAll || v.player == null
						|| !e.getKey().equals(v.state.world())
						|| v.state.chunk(cx, cz) == null) {
					continue;
				}
				if (lc == null) {
					lc = nms.chunkNow(nms.level(w), cx, cz);
				}
				if (lc == null) {
					break; // not loaded on the server
				}
				v.sink.accept(nms.chunkPacket(nms.level(w), lc));
				stats.inc("roomResends");
			}
		}
		// Up to 32 survey requests per tick; answers arrive later and are recorded on the main
		// thread.
		int n = 0;
		java.util.Iterator<Map.Entry<UUID, Long>> wantedIt = engine.wanted.iterator();
		for (; wantedIt.hasNext() && n < 32; n++) {
			Map.Entry<UUID, Long> e = wantedIt.next();
			wantedIt.remove();
			World w = org.bukkit.Bukkit.getWorld(e.getKey());
			if (w == null) {
				continue;
			}
			int cx = ViewerState.keyX(e.getValue());
			int cz = ViewerState.keyZ(e.getValue());
			core.survey().rooms().request(w, cx, cz).thenAccept(s -> {
				if (s != null) {
					Bukkit.getScheduler().runTask(owner, () -> record(s));
				}
			});
		}
		// The budget of 64 counts only corrections that changed cells, so entries with nothing to
		// correct are drained without limit.
		n = 0;
		java.util.Iterator<Map.Entry<UUID, Long>> dirtyIt = engine.dirty.iterator();
		while (dirtyIt.hasNext() && n < 64) {
			Map.Entry<UUID, Long> e = dirtyIt.next();
			dirtyIt.remove();
			WorldMasks wm = engine.world(e.getKey());
			World w = org.bukkit.Bukkit.getWorld(e.getKey());
			if (wm == null || w == null) {
				continue;
			}
			int cx = ViewerState.keyX(e.getValue());
			int cz = ViewerState.keyZ(e.getValue());
			// The base mask is built once per chunk and shared by all viewers who hold it.
			MaskBuilder.Result base = null;
			for (Viewer v : viewers.values()) {
				if (!v.masked || v.revealAll
						|| !e.getKey().equals(v.state.world())) {
					continue;
				}
				ViewChunk vc = v.state.chunk(cx, cz);
				if (vc == null) {
					continue; // not sent to him yet
				}
				if (base == null) {
					base = wm.base(cx, cz); // the base board only, without what the player remembers
				}
				if (base == null) {
					break;
				}
				// The starting mask for this viewer; remembered cells are added to it below.
				long[][] wider = base.shown();
				// The chunk's own survey and its neighbours' hashes key the seen memory.
				var rec = wm.record(cx, cz);
				if (rec != null) {
					// The survey key, rule hash and neighbour hashes stored on the chunk view are
					// the same values the memory lookup below uses.
					vc.survey(WorldMasks.memoryKey(rec), rec.ruleHash(),
							wm.neighbourHashes(cx, cz));
					var memory = engine.memory;
					// Looked up with the latest edit time around the chunk, and skipped without a
					// memory.
					var seen = memory != null && !v.revealAll
							? memory.lookup(v.id, e.getKey(), cx, cz,
							WorldMasks.memoryKey(rec), rec.ruleHash(),
							wm.neighbourHashes(cx, cz),
							engine.edits.lastAround(e.getKey(), cx, cz),
							System.currentTimeMillis())
							: null;
					if (seen != null) { // OR-ed in before widenBase compares
						wider = MaskBuilder.or(wider, seen.asMask(vc.sections()));
					}
				}
				// widenBase returns only the cells newly opened compared with what the viewer has;
				// sender.correct sends them and returns their count.
				long[][] added = vc.widenBase(wider);
				int cells = sender.correct(v, w, cx, cz, added);
				if (cells > 0) {
					stats.inc("corrections");
					n++;
				}
			}
		}

		// Each masked viewer's queue sends at most bytesPerTick per tick.
		for (Viewer v : viewers.values()) {
			if (!v.masked || v.queue.size() == 0 || v.player == null) {
				continue;
			}
			// take removes the items it returns from the queue.
			List<RevealQueue.Item> items = v.queue.take(settings.bytesPerTick());
			sender.send(v, v.player.getWorld(), items, "walk");
		}
	}

	/**
	 * Runs the self-test again after a packet could not be read: on a loaded chunk a player
	 * stands in, or on the spawn chunk; a second failure switches the plugin off.
	 */
	private void recheck() {
		// Prefers a loaded chunk where some player stands, so the rerun reads a chunk close to
		// live traffic.
		World w = null;
		int cx = 0;
		int cz = 0;
		for (Viewer v : viewers.values()) { // a loaded chunk where a player stands
			Player p = v.player;
			if (p == null || !p.isOnline()) {
				continue;
			}
			var l = p.getLocation();
			if (p.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4)) {
				w = p.getWorld();
				cx = l.getBlockX() >> 4;
				cz = l.getBlockZ() >> 4;
				break;
			}
		}
		// With no suitable player the spawn chunk of the first world is loaded and used.
		if (w == null) { // empty server: use spawn and load it
			w = Bukkit.getWorlds().get(0);
			var s = w.getSpawnLocation();
			cx = s.getBlockX() >> 4;
			cz = s.getBlockZ() >> 4;
			w.getChunkAt(cx, cz);
		}
		try {
			// Unlike the first run in start(), the rerun passes the bitset flag that run reported.
			SelfTest.Result r = SelfTest.run(nms, engine.tables, w, cx, cz, fill(w),
					bitsetBytes);
			owner.getLogger().info("Anti-xray: a packet could not be read, so the self-test"
					+ " ran again and passes (" + r.summary() + "): the failure belonged to that"
					+ " packet, which was not sent; the protection stays on.");
		} catch (Throwable first) {
			// A second try on the spawn chunk.
			try {
				var spawnWorld = Bukkit.getWorlds().get(0);
				var sp = spawnWorld.getSpawnLocation();
				spawnWorld.getChunkAt(sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
				SelfTest.Result r = SelfTest.run(nms, engine.tables, spawnWorld, sp.getBlockX() >> 4,
						sp.getBlockZ() >> 4, fill(spawnWorld), bitsetBytes);
				owner.getLogger().info("Anti-xray: a packet could not be read; the self-test"
						+ " failed once (" + first + ") but passes on the spawn chunk"
						+ " (" + r.summary() + "); the protection stays on.");
			} catch (Throwable failure) {
				// Both reruns failed: breakdown reports to the engine's callback, which turns the
				// plugin off and unmasks everyone.
				engine.breakdown("the self-test failed twice when it ran again after a packet"
						+ " could not be read (" + first + "; " + failure + ")");
			}
		}
	}

	/**
	 * Every two ticks: player moves.
	 */
	private void eyes() {
		// Runs every two ticks.
		if (offReason != null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (Viewer v : viewers.values()) {
			Player p = v.player;
			// Spectators are not searched for.
			if (!v.masked || v.revealAll || p == null || !p.isOnline()
					|| p.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
				continue;
			}
			Location eye = p.getEyeLocation();
			long cell = RevealSearch.pack(eye.getBlockX(), eye.getBlockY(), eye.getBlockZ());
			// At most one search per second while the eye stays in the same cell.
			if (cell == v.lastEyeCell && now - v.lastSearchMillis < 1000L) {
				continue;
			}
			// Stored before the search starts, so the next pass compares with it.
			v.lastEyeCell = cell;
			v.lastSearchMillis = now;
			search(v, p.getWorld(), eye.getX(), eye.getY(), eye.getZ());
		}
	}

	/**
	 * Runs the reveal search off the main thread, always on the latest eye position (and
	 * look) it was given.
	 */
	void search(Viewer v, World w, double x, double y, double z) {
		// protectedWorld gives null for an unprotected world, which ends the search.
		WorldMasks wm = engine.protectedWorld(w.getUID());
		if (wm == null) {
			return;
		}
		var look = v.player == null ? null : v.player.getEyeLocation().getDirection();
		// The newest eye is stored before the flag check, so a search already running picks it up
		// on its next loop.
		v.pendingEye = look == null
				? new double[]{x, y, z}
				: new double[]{x, y, z, look.getX(), look.getY(), look.getZ()};
		// Only one search per viewer runs at a time; a second call only leaves its eye position
		// behind.
		if (!v.searching.compareAndSet(false, true)) {
			return;
		}
		RevealSearch.Settings rs = settings.reveal();
		workers.execute(() -> {
			try {
				while (true) {
					double[] eye = v.pendingEye;
					// Height from minY to minY + sections * 16; with -64 and 24 sections that is
					// -64 to 320.
					var cells = new SurveyCells(wm.source(), wm.minY(),
							wm.minY() + wm.sections() * 16);
					var f = RevealSearch.search(cells, eye[0], eye[1], eye[2], rs,
							eye.length == 6 ? java.util.Arrays.copyOfRange(eye, 3, 6) : null);
					// Cells already queued are skipped.
					var e = RevealSearch.expand(cells, f, v.state, v.queue::queued);
					stats.sample("searchMillis", f.nanos / 1_000_000.0);
					if (!e.isEmpty()) {
						v.queue.add(e, false);
						stats.add("pairsQueued", e.pairs.size());
					}
					// A reference comparison: any new eye array means a newer position arrived
					// during the search.
					if (eye == v.pendingEye) {
						break; // nothing newer arrived meanwhile
					}
				}
			} catch (RuntimeException e) {
				// A failed search is only counted and logged; the next eye change searches again.
				recordFailure(e.toString(), v.name, "reveal search deferred");
			} finally {
				v.searching.set(false);
			}
		});
	}

	/**
	 * A player broke a block: reveal what the opening exposes.
	 */
	void broken(BlockBreakEvent e) {
		// The edit is marked even while the plugin is off, so the edit log stays complete.
		edited(e.getBlock());
		if (offReason != null || engine == null) {
			return;
		}
		Block b = e.getBlock();
		// A single broken block searches with flood on, using the reveal lead.
		dig(b.getWorld(), java.util.List.of(b), true);
	}

	/**
	 * Blast blocks waiting for the following ticks.
	 */
	private final java.util.ArrayDeque<java.util.List<Block>> blastBatches =
			new java.util.ArrayDeque<>();

	/**
	 * Reveals one batch of blast blocks per tick.
	 */
	void processBlastBatch() {
		// Every batch in the queue holds at least one block, so the first block gives the world.
		java.util.List<Block> blast = blastBatches.poll();
		if (blast != null) {
			dig(blast.get(0).getWorld(), blast, false);
		}
	}

	/**
	 * Explosions mark every destroyed block as edited and reveal them in a protected world,
	 * 64 blocks per tick.
	 */
	void exploded(World w, java.util.List<Block> blocks) {
		// For example 150 blocks: 0 to 63 now, then 64 to 127 and 128 to 149 on the next two
		// ticks.
		for (Block b : blocks) {
			edited(b);
		}
		if (offReason != null || engine == null || blocks.isEmpty()
				|| engine.protectedWorld(w.getUID()) == null) {
			return;
		}
		dig(w, blocks.subList(0, Math.min(64, blocks.size())), false);
		// The rest arrives on the following ticks.
		for (int i = 64; i < blocks.size(); i += 64) {
			// Copied so the batch does not depend on the event's list after the event ends.
			blastBatches.add(java.util.List.copyOf(
					blocks.subList(i, Math.min(i + 64, blocks.size()))));
		}
	}

	/**
	 * Removed blocks open the cells around them: reveals them to every masked viewer who
	 * still had them hidden, and sends the reveal at once.
	 */
	void dig(World w, java.util.List<Block> blocks, boolean flood) {
		// Only protected worlds reveal cells.
		WorldMasks wm = engine.protectedWorld(w.getUID());
		if (wm == null) {
			return;
		}
		long t0 = System.nanoTime();
		for (Viewer v : viewers.values()) {
			if (!v.masked || v.revealAll
					|| !w.getUID().equals(v.state.world())) {
				continue;
			}
			var all = new RevealSearch.Expansion();
			// The surveyed cells of the world over its full height, built anew for each viewer.
			var cells = new SurveyCells(wm.source(), wm.minY(), wm.minY() + wm.sections() * 16);
			for (Block b : blocks) {
				int x = b.getX();
				int y = b.getY();
				int z = b.getZ();
				// Only cells of chunks the viewer was sent that are still hidden for him start a
				// reveal.
				if (v.state.chunk(x >> 4, z >> 4) == null || !v.state.hidden(x, y, z)) {
					continue;
				}
				// A broken block floods with the reveal lead; blast blocks use zero.
				var f = RevealSearch.dig(cells, x, y, z, flood ? settings.reveal().lead() : 0);
				// withOpen treats the removed block as open, which the survey may not show yet.
				all.addAll(RevealSearch.expand(cells.withOpen(x, y, z), f, v.state, p -> false));
			}
			if (all.isEmpty()) {
				continue;
			}
			v.queue.add(all, true);
			if (v.player != null) {
				// take(0), as the dig, stuck and edit reveals use it, sends the queued reveal in
				// the same tick.
				sender.send(v, w, v.queue.take(0), "dig");
			}
			stats.inc("digReveals");
		}
		stats.sample("digMillis", (System.nanoTime() - t0) / 1e6);
	}

	/**
	 * Entities standing in cells the player has hidden are hidden from him, and shown again
	 * when the cells open.
	 */
	private void entities() {
		// Only while running and with entity hiding on.
		if (offReason != null || !settings.entities()) {
			return;
		}
		long t0 = System.nanoTime();
		for (Viewer v : viewers.values()) {
			Player p = v.player;
			if (p == null || !p.isOnline()) {
				continue;
			}
			if (!v.masked || v.revealAll) {
				// not masked anymore: everything hidden from him comes back
				if (!v.hiddenEntities.isEmpty() || !v.suppressedAdds.isEmpty()) {
					showAll(v);
				}
				continue;
			}
			// Entities within 96 blocks on each axis are checked.
			for (org.bukkit.entity.Entity e : p.getNearbyEntities(96, 96, 96)) {
				Location l = e.getLocation();
				// Hidden only when both the feet cell and the cell above are hidden for this
				// viewer.
				boolean hide = v.state.hidden(l.getBlockX(), l.getBlockY(), l.getBlockZ())
						&& v.state.hidden(l.getBlockX(), l.getBlockY() + 1, l.getBlockZ());
				UUID id = e.getUniqueId();
				if (hide) {
					// add returns false for an entity already hidden, so hideEntity is not
					// repeated.
					if (v.hiddenEntities.add(id)) {
						if (e instanceof Player) {
							v.hiddenPlayers.add(id);
						}
						p.hideEntity(owner, e);
						stats.inc("entityHides");
					}
				} else if (v.hiddenEntities.remove(id)) {
					p.showEntity(owner, e);
					v.hiddenPlayers.remove(id);
					stats.inc("entityShows");
				} else if (v.suppressedAdds.remove(e.getEntityId())) {
					// Sends the entity whose spawn was suppressed.
					p.hideEntity(owner, e);
					p.showEntity(owner, e);
					stats.inc("entityResends");
				}
			}
		}
		if (!viewers.isEmpty()) {
			stats.sample("entityMillis", (System.nanoTime() - t0) / 1e6);
		}
	}

	/**
	 * Every half second: cells are asked and the stuck check runs.
	 */
	private void slow() {
		// Runs every ten ticks.
		if (offReason != null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (Viewer v : viewers.values()) {
			Player p = v.player;
			if (!v.masked || v.revealAll || p == null || !p.isOnline()
					|| engine.protectedWorld(p.getWorld().getUID()) == null) {
				continue;
			}
			askCells(v, p);
			if (settings.stuckCheck() && p.getGameMode() != org.bukkit.GameMode.SPECTATOR) {
				stuck(v, p, now);
			}
		}
	}

	/**
	 * Asks cell chunks around the player near to far, at most six per call and within three
	 * chunks.
	 */
	private void askCells(Viewer v, Player p) {
		// Rings around the player's chunk: ring 0 is his chunk, ring 1 its eight neighbours, up to
		// ring 3, 49 chunks in all, with at most six requests per call.
		World w = p.getWorld();
		int pcx = p.getLocation().getBlockX() >> 4;
		int pcz = p.getLocation().getBlockZ() >> 4;
		int asked = 0;
		for (int r = 0; r <= 3 && asked < 6; r++) {
			for (int dx = -r; dx <= r && asked < 6; dx++) {
				for (int dz = -r; dz <= r && asked < 6; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
						continue; // ring by ring, nearest first
					}
					int cx = pcx + dx;
					int cz = pcz + dz;
					if (w.isChunkLoaded(cx, cz) && !core.survey().openCells()
							.chunk(w, cx, cz).isPresent()) {
						var key = java.util.Map.entry(w.getUID(), ViewerState.key(cx, cz));
						// putIfAbsent keeps one open request per chunk; the entry goes when the
						// answer comes or the chunk unloads.
						if (cellsAsked.putIfAbsent(key, Boolean.TRUE) != null) {
							continue; // a request is already waiting
						}
						asked++;
						stats.inc("cellsRequested");
						core.survey().openCells().request(w, cx, cz)
								.whenComplete((c, err) -> {
									cellsAsked.remove(key);
									if (c != null) {
										stats.inc("cellsArrived");
										// Zero means the next eyes() pass searches at once, even
										// if the eye did not move.
										v.lastSearchMillis = 0; // a fresh look right next tick
									}
								});
					}
				}
			}
		}
	}

	/**
	 * Reveals the hidden passable cells at a position and the one above it.
	 */
	static void revealPassable(Viewer v, World world, RevealSearch.Expansion cells,
			int x, int y, int z) {
		// Checks the given cell and the one above it: feet and head.
		for (int dy = 0; dy <= 1; dy++) {
			int cy = y + dy;
			if (v.state.hidden(x, cy, z)
					&& world.getBlockAt(x, cy, z).isPassable()) {
				// Section index from the height, for example y = -50 with minY -64 gives (14 >> 4)
				// = section 0.
				long key = RevealSearch.sectionKey(x >> 4, z >> 4, (cy - v.state.minY()) >> 4);
				Cells.set(cells.sections.computeIfAbsent(key, k -> new long[Cells.WORDS]),
						Cells.index(x, cy, z));
			}
		}
	}

	private void stuck(Viewer v, Player p, long now) {
		Location l = p.getLocation();
		int x = l.getBlockX();
		int y = l.getBlockY();
		int z = l.getBlockZ();
		// The player is "in stone" when his feet or head cell is passable on the server but hidden
		// for his client.
		boolean inStone = v.state.hidden(x, y, z) && p.getWorld().getBlockAt(x, y, z).isPassable()
				|| v.state.hidden(x, y + 1, z)
				&& p.getWorld().getBlockAt(x, y + 1, z).isPassable();
		if (!inStone) {
			// Leaving such cells resets the timer.
			v.stuckSince = 0;
			return;
		}
		if (v.stuckSince == 0) {
			// First detection: reveal the local cell around the player plus the facing cell.
			var occupied = new RevealSearch.Expansion();
			revealPassable(v, p.getWorld(), occupied, x, y, z);
			var look = l.getDirection();
			int nx = x;
			int nz = z;
			// A step along the axis he faces most; a look of x 0.8 and z -0.3 moves one block
			// along +x.
			if (Math.abs(look.getX()) > Math.abs(look.getZ())) {
				nx += (int) Math.signum(look.getX());
			} else {
				nz += (int) Math.signum(look.getZ());
			}
			// The facing cell is opened only when both its cells are passable on the server.
			if (p.getWorld().isChunkLoaded(nx >> 4, nz >> 4)
					&& p.getWorld().getBlockAt(nx, y, nz).isPassable()
					&& p.getWorld().getBlockAt(nx, y + 1, nz).isPassable()) {
				revealPassable(v, p.getWorld(), occupied, nx, y, nz);
			}
			v.queue.add(occupied, true);
			sender.send(v, p.getWorld(), v.queue.take(0), "occupied");
			v.stuckSince = now;
			return;
		}
		// Waits stuckSeconds after the first detection before the larger rescue.
		if (now - v.stuckSince < settings.stuckSeconds() * 1000L) {
			return;
		}
		v.stuckSince = 0;
		var e = new RevealSearch.Expansion();
		int minY = v.state.minY();
		// A box of 9 by 8 by 9 = 648 cells, from three below to four above the player.
		for (int dx = -4; dx <= 4; dx++) {
			for (int dy = -3; dy <= 4; dy++) {
				for (int dz = -4; dz <= 4; dz++) {
					int cy = y + dy;
					int cx = x + dx;
					int cz = z + dz;
					ViewChunk vc = v.state.chunk(cx >> 4, cz >> 4);
					if (vc == null || cy < minY) {
						continue;
					}
					int sec = (cy - minY) >> 4;
					int k = Cells.index(cx, cy, cz);
					// Cells above the top section or already shown are skipped.
					if (sec >= vc.sections() || vc.shown(sec, k)) {
						continue;
					}
					e.sections.computeIfAbsent(RevealSearch.sectionKey(cx >> 4, cz >> 4,
							sec), key -> new long[Cells.WORDS]);
					Cells.set(e.sections.get(RevealSearch.sectionKey(cx >> 4, cz >> 4, sec)), k);
				}
			}
		}
		v.queue.add(e, true);
		sender.send(v, p.getWorld(), v.queue.take(0), "stuck");
		stats.inc("stuckRescues");
		owner.getLogger().info("Anti-xray: " + p.getName() + " stood in cells his client had"
				+ " as stone for " + settings.stuckSeconds() + " s at " + p.getWorld().getName()
				+ " " + x + " " + y + " " + z + "; revealed the blocks around him (survey "
				+ (engine.world(p.getWorld().getUID()) != null
				&& engine.world(p.getWorld().getUID()).record(x >> 4, z >> 4) != null
				? "present" : "missing") + ").");
	}

	/**
	 * Any failure only leaves the config editor without this plugin.
	 */
	private void registerSettings() {
		// The editor is optional in Core: the menu simply stays without this button without it
		// (like the panels service) instead of failing to load.
		try {
			ConfigEditorInterface config = core.settings().config();
			config.register(owner, "config.yml", this::reload);
			for (Feature f : Feature.values()) {
				config.feature(owner, f.path, lang.ref(f.label()), lang.ref(f.description()));
			}
			config.label(owner, "see.reminder-seconds", lang.ref("reminder-label"),
					lang.ref("reminder-desc"));
			config.label(owner, "protection.excluded-worlds", lang.ref("exclude-label"),
					lang.ref("exclude-desc"));
		} catch (RuntimeException | LinkageError failure) {
			owner.getLogger().fine("Config editor not registered: " + failure);
		}
	}

	/**
	 * Re-reads the configuration into `settings`.
	 */
	void reload() {
		// Read before the reload so an off-to-on switch can be detected.
		boolean wasProtected = settings.protection();
		owner.reloadConfig();
		this.settings = Settings.read(owner.getConfig());
		// Values the Settings had to clamp are reported as warnings.
		settings.reportClamps(owner.getConfig(), owner.getLogger()::warning);
		// Only a switch from off to on while running clears the notices and checks for conflicts.
		if (!wasProtected && settings.protection() && offReason == null && engine != null) {
			// protection just switched on: the admins' setup notices count as new again
			for (Player p : Bukkit.getOnlinePlayers()) {
				if (p.hasPermission(ADMIN)) {
					p.getPersistentDataContainer().remove(
							new org.bukkit.NamespacedKey(owner, "setup-notice"));
				}
			}
			String conflicts = Compat.conflicts(this);
			if (!conflicts.isEmpty()) {
				lang.send(Bukkit.getConsoleSender(), "activation-conflict",
						"names", conflicts);
				for (Player p : Bukkit.getOnlinePlayers()) {
					if (p.hasPermission(ADMIN)) {
						lang.send(p, "activation-conflict", "names", conflicts);
					}
				}
			}
		}
		if (engine != null) {
			engine.holdNanos = settings.holdMillis() * 1_000_000L;
			engine.hideEntities = settings.entities();
			// With entity hiding now off, every viewer gets his hidden entities back.
			if (!engine.hideEntities) {
				viewers.values().forEach(this::showAll);
			}
			applyMemory();
		}
		if (corePath != null) {
			// Core's path keeps its own copy of the hold time.
			corePath.holdMillis(settings.holdMillis());
		}
		if (offReason == null && engine != null) {
			// The world set and every player's mask decision follow the new settings.
			applyWorlds();
			decideAll(); // a world just entered (or left) the protected set
		}
	}

	/**
	 * Writes the `/antixray on|off` switch to the config and reloads.
	 */
	void setProtection(boolean on) {
		// Written into the file first so the reload reads the new value.
		owner.getConfig().set(Feature.PROTECTION.path, on);
		owner.saveConfig();
		reload();
	}

	/**
	 * Writes "protect this world" or "not" in whichever form the config carries (included or
	 * excluded list).  When no world would stay protected, protection is switched off.
	 */
	void setWorld(String world, boolean on) {
		// A null result means no world would stay protected.
		List<String> after = worldSelection(world, on);
		if (after == null) {
			owner.getConfig().set(Feature.PROTECTION.path, false);
		} else if (settings.worlds().isEmpty()) {
			List<String> excluded = new ArrayList<>(
					owner.getConfig().getStringList("protection.excluded-worlds"));
			excluded.removeIf(world::equalsIgnoreCase);
			if (!on) {
				excluded.add(world);
			}
			owner.getConfig().set("protection.excluded-worlds", excluded);
		} else {
			owner.getConfig().set("protection.worlds", after);
			// An included list that came out empty means every world again
			if (after.isEmpty()) {
				owner.getConfig().set("protection.excluded-worlds", List.of());
			}
		}
		owner.saveConfig();
		reload();
	}

	/**
	 * The included world list after switching `world` (empty = every world).
	 *
	 * @return the new list, or `null` when no world would stay in it
	 */
	static List<String> worldsAfter(List<String> current, List<String> loaded,
			String world, boolean on) {
		// No list at all means every world already.
		if (current.isEmpty() && on) {
			// Examples: an empty list switched on stays empty; [world, world_nether] with a third
			// world loaded, switching "World_Nether" off, gives [world]; switching the third on
			// instead covers every loaded world and gives an empty list.
			return List.of();
		}
		List<String> list = new ArrayList<>(current.isEmpty() ? loaded : current);
		// Case is ignored, so the world is never listed twice under different spellings.
		list.removeIf(name -> name.equalsIgnoreCase(world)); // including other spellings of this world
		if (on) {
			list.add(world);
		}
		if (list.isEmpty()) {
			return null;
		}
		// A list covering every loaded world is the default "all worlds".
		boolean all = loaded.stream().allMatch(l -> list.stream().anyMatch(l::equalsIgnoreCase));
		return all ? List.of() : list;
	}

	private List<String> worldSelection(String world, boolean on) {
		// In the excluded-list form, turning off the only protected world returns null.
		if (settings.worlds().isEmpty() && !on && Bukkit.getWorlds().stream()
				.map(WorldInfo::getName)
				.noneMatch(w -> !w.equalsIgnoreCase(world) && settings.protects(w))) {
			return null; // the last protected world leaving switches protection off
		}
		return worldsAfter(owner.getConfig().getStringList("protection.worlds"),
				Bukkit.getWorlds().stream().map(WorldInfo::getName).toList(), world, on);
	}

	/**
	 * Whether switching `world` would leave the plugin protecting no loaded world.
	 */
	boolean lastWorld(String world, boolean on) {
		// False while protection is off, since nothing then stops protecting.
		return settings.protection() && worldSelection(world, on) == null;
	}

	/* /antixray see: the toggles themselves live in `SeeToggles`; this section is the
	 * command layer: suggestions, the `renew` word and the reminders. */

	/**
	 * The tab completion for `/antixray see`: the keywords and every player this sender may
	 * name.
	 */
	private List<String> seeSuggestions(org.bukkit.command.CommandSender sender) {
		// Keywords are offered only to players with the See node, since the console has no own
		// See.
		var names = new java.util.ArrayList<String>();
		// The keywords only go to those who may use them.
		if (sender instanceof Player && sender.hasPermission(SEE)) {
			names.addAll(java.util.List.of("on", "off", "renew"));
		}
		for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
			// A player the sender cannot see is not suggested.
			if (sender instanceof Player viewer && !viewer.canSee(p)) {
				continue;
			}
			// One's own name needs the See node, other names the admin node.
			if (p.equals(sender) ? sender.hasPermission(SEE) : sender.hasPermission(ADMIN)) {
				names.add(p.getName());
			}
		}
		return names;
	}

	/**
	 * "all", the online players and the known player names matching the prefix.
	 */
	private List<String> forgetSuggestions(String prefix) {
		// The case-insensitive set removes duplicates across "all", online players and up to 100
		// known names.
		var names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		names.add("all");
		for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
			names.add(p.getName());
		}
		for (var p : core.data().knownPlayers().search(prefix, 100)) {
			names.add(p.name());
		}
		return java.util.List.copyOf(names);
	}

	private static Arg<String> stateArgument() {
		// Shared by the world command; any other word is rejected later by SeeToggles.isState.
		return Arg.word("state").suggests(List.of("on", "off"));
	}

	private static Arg<String> confirmation() {
		// An optional single word that must be "confirm".
		return Arg.choice("confirm", "confirm").optional();
	}

	private void registerCommands() {
		core.command().register(owner, lang, commandSpec(this));
	}

	/**
	 * The `/antixray` command tree.
	 */
	static CommandSpec commandSpec(FullMode mode) {
		// Every subcommand calls back into the given FullMode; most guard with refuse()
		// themselves.
		return CommandSpec.command("antixray")
				.aliases("vantixray")
				.visibleWhen(c -> c.hasPermission(ADMIN) || c.hasPermission(SEE))
				.executes(ctx -> mode.root(ctx.sender()))

				.sub("prepare", s -> s.permission(ADMIN).arg(Arg.integer("radius", 0, 1_000_000))
				.executes(ctx -> mode.prepare(ctx.sender(), ctx.get("radius"))))

				.sub("status", s -> s.permission(ADMIN)
				.executes(ctx -> mode.status(ctx.sender())))
				.sub("on", s -> s.permission(ADMIN)
				.executes(ctx -> mode.switchOn(ctx.sender())))
				.sub("off", s -> s.permission(ADMIN)
				.executes(ctx -> mode.switchOff(ctx.sender())))
				.sub("see", s -> s
				// own See for See holders, other players' for admins
				.visibleWhen(c -> c.hasPermission(SEE) || c.hasPermission(ADMIN))
				.arg(Arg.word("player").suggests((ctx, prefix)
						-> mode.seeSuggestions(ctx.sender())).optional())
				// `/antixray see renew` alone reaches the renewal, see `see`
				.arg(Arg.word("state").suggests(java.util.List.of("on", "off", "renew")).optional())
				.executes(ctx -> mode.see(ctx.sender(), ctx.input("player"), ctx.input("state"))))
				.sub("reveal-all", s -> s.permission(ADMIN).arg(Arg.playerName("player")).arg(confirmation())
				.executes(ctx -> {
					String name = ctx.get("player");
					// Players must confirm the reveal; the console runs it at once.
					if (ctx.sender() instanceof Player && ctx.input("confirm") == null) {
						mode.revealWarning(ctx.sender(), name);
					} else {
						mode.revealAll(ctx.sender(), name);
					}
				}))
				.sub("reset", s -> s.permission(ADMIN).arg(Arg.playerName("player"))
				.executes(ctx -> mode.reset(ctx.sender(), ctx.get("player"))))
				.sub("forget", s -> s.permission(ADMIN).arg(Arg.word("player").suggests((ctx, prefix) -> mode.forgetSuggestions(prefix)))
				.arg(confirmation()).executes(ctx -> {
					String name = ctx.get("player");
					// Only "all" from a player needs confirming; one named player is forgotten at
					// once.
					if (ctx.sender() instanceof Player && name.equalsIgnoreCase("all")
							&& ctx.input("confirm") == null) {
						mode.bulkWarning(ctx.sender());
					} else {
						mode.forget(ctx.sender(), name);
					}
				}))
				.sub("world", s -> s.permission(ADMIN).arg(Arg.word("world").suggests((ctx,
						prefix) -> org.bukkit.Bukkit.getWorlds().stream().map(WorldInfo::getName)
						.toList())).arg(stateArgument()).arg(confirmation()).executes(ctx -> {
					mode.world(ctx.sender(), ctx.get("world"), ctx.get("state"), ctx.input("confirm") != null);
				}))
				.sub("menu", s -> s.visibleWhen(c -> c.hasPermission(ADMIN) || c.hasPermission(SEE))
				.playerOnly().executes(ctx -> mode.openMenu(ctx.player())))
				.sub("stats", s -> s.permission(ADMIN).executes(ctx -> mode.statsReport(ctx.sender())))
				.build();
	}

	/**
	 * `/antixray` without arguments opens the menu when the sender owns a menu permission, and
	 * prints the admin status otherwise (console included).
	 */
	void root(org.bukkit.command.CommandSender s) {
		// The console has no menu, so it gets the status when it holds the admin node.
		if (s instanceof Player p && (p.hasPermission(ADMIN) || p.hasPermission(SEE))) {
			openMenu(p);
		} else if (s.hasPermission(ADMIN)) {
			status(s);
		}
	}

	/**
	 * `/antixray on`: switches the protection on for everyone; the switch is written into
	 * the config.
	 */
	void switchOn(org.bukkit.command.CommandSender s) {
		// Switching on is refused while the plugin is off; switching off never is.
		if (refuse(s)) {
			return;
		}
		setProtection(true);
		lang.send(s, "protection-on");
	}

	/**
	 * `/antixray off`: switches the protection off until it is switched back on.
	 */
	void switchOff(org.bukkit.command.CommandSender s) {
		setProtection(false);
		lang.send(s, "protection-off");
	}

	/**
	 * Opens the admin menu; without it, the status for admins or the See state for See users.
	 */
	void openMenu(Player p) {
		// menu.open returning false falls back to the same text as a missing menu.
		if (menu == null || !menu.open(p)) {
			if (p.hasPermission(ADMIN)) {
				status(p);
			} else if (p.hasPermission(SEE)) {
				seeState(p);
			}
		}
	}

	/**
	 * The raw counters and diagnostics for admins.
	 */
	void statsReport(org.bukkit.command.CommandSender s) {
		s.sendMessage(stats.report());
		// The self-test summary, with the off reason appended when there is one.
		s.sendMessage(selfTest + (offReason == null ? "" : " / " + offReason));
		if (corePath != null) {
			s.sendMessage(corePath.describe());
		}
		for (World world : org.bukkit.Bukkit.getWorlds()) {
			s.sendMessage(world.getName() + ": " + paperAntiXray(world));
		}
	}

	/**
	 * Marks the chunk of an edited block in the edit log.
	 */
	void edited(Block b) {
		// Marks the edit only once the engine exists; the mark uses wall-clock time.
		if (engine != null) {
			engine.edits.mark(b.getWorld().getUID(), b.getX() >> 4, b.getZ() >> 4,
					System.currentTimeMillis());
		}
	}

	/**
	 * Blocks edited through Core: marks the chunk and collects the cells of the edit for a
	 * reveal once it is finished.
	 */
	@EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
	public void onEdited(BlocksEditedEvent e) {
		// MONITOR runs after other handlers of the event.
		if (engine == null) {
			return;
		}
		var c = e.chunk();
		engine.edits.mark(c.world().getUID(), c.chunkX(), c.chunkZ(), System.currentTimeMillis());
		// The edit is marked in every world, but cells are collected only in protected worlds
		// while running.
		if (offReason != null || engine.protectedWorld(c.world().getUID()) == null
				|| c.size() == 0) {
			return;
		}
		// One batch per Core edit id, collected across all its chunks.
		EditBatch b = editBatches.computeIfAbsent(c.editId(),
				id -> new EditBatch(c.world().getUID()));
		// The tick of the latest chunk; edits() waits 20 quiet ticks after it.
		b.lastTick = ticks;
		// Collection stops at MAX_CELLS; later cells of a capped batch are not added.
		for (int i = 0; i < c.size() && b.size < EditBatch.MAX_CELLS; i++) {
			b.add(RevealSearch.pack(c.x(i), c.y(i), c.z(i)));
		}
	}

	/**
	 * The cells of one Core edit, collected until it is done or quiet for a second.
	 */
	static final class EditBatch {
		/**
		 * The most cells one batch collects.
		 */
		static final int MAX_CELLS = 16 * 16 * 4096;
		final UUID world;
		/**
		 * Starts with 256 slots and doubles when full: 256, 512, 1024 and so on.
		 */
		long[] cells = new long[256];
		int size;
		long lastTick;
		/**
		 * The edit reported itself finished.
		 */
		boolean done;

		EditBatch(UUID world) {
			this.world = world;
		}

		void add(long c) {
			if (size == cells.length) {
				cells = java.util.Arrays.copyOf(cells, size * 2);
			}
			cells[size++] = c;
		}
	}

	/**
	 * Insertion order, so edits() finishes the oldest ready batch first.
	 */
	private final Map<UUID, EditBatch> editBatches = new java.util.LinkedHashMap<>();

	/**
	 * Lifts the guard of the viewer's chunks the cells lie in; returns whether any was lifted.
	 */
	private static boolean unguard(Viewer v, long[] cells) {
		long last = Long.MIN_VALUE;
		boolean any = false;
		for (long c : cells) {
			int cx = RevealSearch.unpackX(c) >> 4;
			int cz = RevealSearch.unpackZ(c) >> 4;
			long key = ViewerState.key(cx, cz);
			// Skips only cells of the same chunk in a row; a chunk seen again after another is
			// checked again.
			if (key == last) { // cells of the same chunk follow each other
				continue;
			}
			last = key;
			ViewChunk vc = v.state.chunk(cx, cz);
			// unguard on the chunk view returns whether a guard was lifted.
			if (vc != null && vc.unguard()) {
				any = true;
			}
		}
		return any;
	}

	/**
	 * Marks an edit batch as complete.
	 */
	void editDone(UUID editId) {
		EditBatch b = editBatches.get(editId);
		// An id without a batch, such as an edit in an unprotected world, is ignored.
		if (b != null) {
			b.done = true;
		}
	}

	/**
	 * Reveals what a finished edit batch opened, one batch per tick.
	 */
	private void edits() {
		if (editBatches.isEmpty()) {
			return;
		}
		java.util.Iterator<Map.Entry<UUID, EditBatch>> it = editBatches.entrySet().iterator();
		while (it.hasNext()) {
			EditBatch b = it.next().getValue();
			// A batch is ready when it reports done or when 20 ticks passed since its last chunk.
			if (!b.done && ticks - b.lastTick < 20L) {
				continue; // not finished and not quiet for a second yet
			}
			it.remove();
			WorldMasks wm = engine.protectedWorld(b.world);
			World w = org.bukkit.Bukkit.getWorld(b.world);
			if (wm == null || w == null) {
				return;
			}
			long t0 = System.nanoTime();
			// Trimmed to the cells actually collected.
			long[] cells = java.util.Arrays.copyOf(b.cells, b.size);
			for (Viewer v : viewers.values()) {
				if (!v.masked || v.revealAll || v.player == null
						|| !b.world.equals(v.state.world())) {
					continue;
				}
				var wc = new SurveyCells(wm.source(), wm.minY(),
						wm.minY() + wm.sections() * 16);
				var f = RevealSearch.edited(wc, cells, v.state, settings.reveal().lead(), 8);
				var e = f.cells.isEmpty() && f.pairs.isEmpty() ? null
						: RevealSearch.expand(wc, f, v.state, p -> false, true);
				// When a guard lifted, the queue is dropped and the next eyes() pass searches
				// afresh.
				if (unguard(v, cells)) {
					v.queue.clear();
					v.lastEyeCell = Long.MIN_VALUE; // a fresh look right next tick
				}
				if (e == null || e.isEmpty()) {
					continue;
				}
				v.queue.add(e, true);
				// Sent at once through take(0), like dig reveals.
				sender.send(v, w, v.queue.take(0), "edit");
				stats.inc("editReveals");
			}
			stats.sample("editMillis", (System.nanoTime() - t0) / 1e6);
			return; // one batch per tick
		}
	}

	/**
	 * The edit log of the seen memory.
	 */
	private java.nio.file.Path editsFile() {
		return owner.getDataFolder().toPath().resolve("seen").resolve("edits.bin");
	}

	/**
	 * Applies the memory settings: loads the memory and the edit log when it is switched on,
	 * saves and drops it when it is switched off.
	 */
	private void applyMemory() {
		// onDisable shuts the writer down, so a new one is made before memory work starts again.
		if (seenWriter.isShutdown()) {
			seenWriter = newSeenWriter();
		}
		long age = settings.memoryMaxDays() * 86_400_000L;
		if (settings.memory()) {
			if (engine.memory == null) {
				// The new memory is filled with the online players' files before it is attached.
				SeenMemory m = new SeenMemory(settings.memoryMaxChunks(), age);
				for (Player p : Bukkit.getOnlinePlayers()) {
					seenStore.load(m, p.getUniqueId());
				}
				try {
					var f = editsFile();
					if (java.nio.file.Files.isRegularFile(f)) {
						engine.edits.decode(java.nio.file.Files.readAllBytes(f));
					}
				} catch (java.io.IOException | RuntimeException bad) {
					// Without the edit log everything remembered counts as changed.
					owner.getLogger().warning("Anti-xray: the edit log of the seen memory"
							+ " could not be read (" + bad + "); everything kept before now is"
							+ " forgotten.");
					// The floor makes the edit log treat everything from before now as changed.
					engine.edits.floor(System.currentTimeMillis());
				}
				engine.memory = m; // last: the engine never half-reads the database
			} else {
				// An existing memory only takes the new limits.
				engine.memory.limits(settings.memoryMaxChunks(), age);
			}
		} else if (engine.memory != null) {
			// Written out before it is dropped, so switching the memory off keeps the files.
			saveSeen(false);
			engine.memory = null;
		}
	}

	/**
	 * Loads a player's remembered blocks during asynchronous pre-login.
	 */
	@EventHandler
	public void onPreLogin(AsyncPlayerPreLoginEvent e) {
		// Runs on the login thread; loading here spares the main-thread join a disk read.
		SeenMemory m = engine == null ? null : engine.memory;
		if (m != null && seenStore != null
				&& e.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
			seenStore.load(m, e.getUniqueId());
		}
	}

	/**
	 * Writes the seen memory to disk: pending files, dirty players and the edit log.
	 */
	private void saveSeen(boolean now) {
		// Files already staged are flushed first, even without a memory.
		SeenMemory m = engine == null ? null : engine.memory;
		if (seenStore == null) {
			return;
		}
		for (UUID id : seenStore.pendingIds()) {
			if (now) {
				seenStore.flush(id);
				continue;
			}
			seenWriter.execute(() -> seenStore.flush(id));
		}
		if (m == null) {
			return;
		}
		for (UUID id : m.loaded()) {
			// Periodic saves skip players unchanged since their last save; the final save writes
			// everyone.
			if (!now && !m.dirty(id)) {
				continue; // disk already holds exactly this state
			}
			saveOne(id, false, now);
		}
		// The log is pruned to the age limit before it is encoded.
		if (now || engine.edits.dirty()) {
			if (settings.memoryMaxDays() > 0) {
				engine.edits.prune(System.currentTimeMillis()
						- settings.memoryMaxDays() * 86_400_000L);
			}
			Runnable job = () -> {
				try {
					java.nio.file.Files.createDirectories(editsFile().getParent());
					core.data().files().write(editsFile(), engine.edits.encode());
				} catch (java.io.IOException | RuntimeException e) {
					owner.getLogger().warning("Anti-xray: the edit log could not be"
							+ " written (" + e + ").");
				}
			};
			if (now) {
				job.run();
			} else {
				seenWriter.execute(job);
			}
		}
	}

	/**
	 * One writer thread keeps the file writes in order.
	 */
	private volatile java.util.concurrent.ExecutorService seenWriter = newSeenWriter();

	/**
	 * One daemon thread: writes run in the order they are queued.
	 */
	private static java.util.concurrent.ExecutorService newSeenWriter() {
		return java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "VystormAntiXray seen memory");
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Stages one player's memory for writing, and optionally unloads it.
	 */
	private void saveOne(UUID id, boolean unload, boolean now) {
		// Without a memory there is nothing to stage.
		SeenMemory m = engine.memory;
		if (m == null) {
			return;
		}
		// Token, snapshot and unload in one step: a change in between keeps the player loaded.
		synchronized (seenStore) {
			// The token from before the snapshot lets unloadIf keep the player loaded if his
			// memory changed in between.
			Object token = m.token(id);
			seenStore.stage(id, m.snapshot(id));
			if (unload) {
				m.unloadIf(id, token);
			}
		}
		if (now) {
			seenStore.flush(id);
		} else {
			seenWriter.execute(() -> seenStore.flush(id));
		}
	}

	/**
	 * Asks for confirmation before `/antixray forget all`.
	 */
	void bulkWarning(org.bukkit.command.CommandSender s) {
		// Only a player is asked; the console skips this step.
		lang.send(s, "bulk-confirm");
	}

	/**
	 * `reveal-all`: the question before the repair override.
	 */
	void revealWarning(org.bukkit.command.CommandSender s, String name) {
		// Two lines: the question and how to confirm.
		lang.send(s, "menu.players-reveal-question", "player", name);
		lang.send(s, "reveal-confirm", "player", name);
	}

	/**
	 * Forgets the remembered blocks of `all` players or of one named player.
	 */
	void forget(org.bukkit.command.CommandSender s, String name) {
		// Forgetting is refused while the plugin is off.
		if (refuse(s)) {
			return;
		}
		SeenMemory m = engine.memory;
		if (name.equalsIgnoreCase("all")) {
			// memory and disk, not memory alone
			java.util.Set<UUID> ids = new java.util.HashSet<>(seenStore.stored());
			ids.addAll(seenStore.pendingIds());
			if (m != null) {
				ids.addAll(m.loaded());
			}
			// forgetAll returns how many players it dropped; zero without a memory.
			int n = m == null ? 0 : m.forgetAll();
			for (Viewer v : viewers.values()) {
				// Masked viewers get their chunks again built without the forgotten cells.
				if (v.player != null && v.masked) {
					v.queue.clear();
					v.lightLater.clear();
					v.state.clear();
					v.lastEyeCell = Long.MIN_VALUE;
					resend(v, v.player);
				}
			}
			for (UUID id : ids) {
				forgetFile(id);
			}
			// Reports the larger of the dropped count and the set of ids.
			lang.send(s, "forget-all", "players", Math.max(n, ids.size()));
			return;
		}
		// An online player wins over stored names.
		UUID id = null;
		// An online player's exact name comes first; otherwise Core's known players resolve it.
		org.bukkit.entity.Player online = Bukkit.getPlayerExact(name);
		if (online != null) {
			id = online.getUniqueId();
		} else {
			id = core.data().knownPlayers().byName(name)
					.map(KnownPlayer::id).orElse(null);
		}
		if (id == null) {
			lang.send(s, "unknown-player", "player", name);
			return;
		}
		forgetPlayer(s, id, name);
	}

	/**
	 * Empties the stored file of this player.
	 */
	private void forgetFile(UUID id) {
		// An empty snapshot written over the file.
		seenStore.stage(id, SeenMemory.Snapshot.EMPTY);
		seenWriter.execute(() -> seenStore.flush(id));
	}

	void forgetPlayer(org.bukkit.command.CommandSender s, UUID target, String name) {
		if (refuse(s)) {
			return;
		}
		// Only an online player's chunks are re-sent.
		Player online = org.bukkit.Bukkit.getPlayer(target);
		SeenMemory m = engine.memory;
		if (m != null) {
			m.forget(target);
		}
		forgetFile(target);
		Viewer v = online == null ? null : viewers.get(target);
		if (v != null && v.masked) {
			v.queue.clear();
			v.lightLater.clear();
			v.state.clear();
			v.lastEyeCell = Long.MIN_VALUE;
			resend(v, online);
		}
		lang.send(s, "forget-done", "player", online != null ? online.getName() : name);
	}

	/**
	 * The number of chunks and cells the memory holds for this player, or null without a
	 * memory.
	 */
	int[] seenCounts(UUID id) {
		// Null when the engine or memory is missing, which callers show as "memory off".
		SeenMemory m = engine == null ? null : engine.memory;
		return m == null ? null : new int[]{m.chunks(id), m.cells(id)};
	}

	/**
	 * `/antixray see [player] [on|off|renew]`.
	 */
	void see(org.bukkit.command.CommandSender s, String first, String second) {
		if (refuse(s)) {
			return;
		}
		// "/antixray see renew" sets first to "renew" and leaves second null; "/antixray see
		// <player> renew" puts it second. Either way the word becomes "on" below.
		boolean renew = "renew".equalsIgnoreCase(second)
				|| second == null && "renew".equalsIgnoreCase(first);
		// "renew" reads as "on" in both places it may stand
		if (renew) {
			if (second == null) {
				first = "on";
			} else {
				second = "on";
			}
		}
		// Any second word other than a state is a usage error.
		if (second != null && !SeeToggles.isState(second)) {
			lang.send(s, "see-usage");
			return;
		}
		boolean console = !(s instanceof Player);
		// The console passes no own name, so SeeToggles.target returns null when no player is
		// named.
		SeeToggles.Target t = SeeToggles.target(first, second, console ? null : s.getName());
		if (t == null) {
			lang.send(s, "see.needs-player");
			return;
		}
		// one's own See needs the See permission
		if (!t.other() && !s.hasPermission(SEE)) {
			lang.send(s, "self-denied");
			return;
		}
		// another player's See needs the admin permission
		if (!SeeToggles.allowed(t, console, s.hasPermission(ADMIN))) {
			lang.send(s, "see.others-need-admin");
			return;
		}
		// Only online players can be switched.
		Viewer v = viewerNamed(t.name());
		if (v == null) {
			lang.send(s, "unknown-player", "player", t.name());
			return;
		}
		// Without a state the toggle flips.
		boolean on = t.state() == null ? !see.has(v.id) : t.state();
		if (renew) {
			if (!see.has(v.id)) {
				lang.send(s, "see.already-off", "player", v.name);
				return;
			}
			// Without a time limit there is nothing to renew.
			if (settings.seeMaxMinutes() == 0) {
				// Renewing with no time limit set answers "already on".
				lang.send(s, "see.already-on", "player", v.name);
				return;
			}
			see.renew(v.id, s.getName(), System.currentTimeMillis());
			owner.getLogger().info("Anti-xray: " + s.getName() + " renewed See for " + v.name
					+ " at " + when(System.currentTimeMillis()));
			// The reminder history is cleared so the next seeTick shows the reminder again.
			reminders.remove(v.id);
		} else if (on) {
			if (!seeOn(v, s.getName())) {
				lang.send(s, "see.already-on", "player", v.name);
				return;
			}
		} else if (!seeOff(v.id, "switched off by " + s.getName())) {
			lang.send(s, "see.already-off", "player", v.name);
			return;
		}
		// A maximum of zero means no time limit, which picks the "no-limit" messages.
		int max = settings.seeMaxMinutes();
		if (on) {
			if (t.other()) {
				lang.send(s, max > 0 ? "see.on-other" : "see.on-other-no-limit", "player",
						v.name, "minutes", max);
			}
			if (v.player != null) {
				lang.send(v.player, max > 0 ? "see.on" : "see.on-no-limit", "minutes", max);
				long now = System.currentTimeMillis();
				// Stored as the time of the last reminder, so seeTick waits one interval before
				// the next.
				reminders.put(v.id, now);
				lang.actionBar(v.player, max > 0 ? "see.reminder" : "see.reminder-no-limit",
						"minutes", max);
			}
		} else {
			if (t.other()) {
				lang.send(s, "see.off-other", "player", v.name);
			}
			if (v.player != null) {
				lang.send(v.player, "see.off");
			}
		}
	}

	/**
	 * The sender's own See state: the minutes left, or off.
	 */
	private void seeState(org.bukkit.command.CommandSender s) {
		// A negative number of minutes left means no time limit.
		if (s instanceof Player p && see.has(p.getUniqueId())) {
			int left = see.minutesLeft(p.getUniqueId(), System.currentTimeMillis(),
					settings.seeMaxMinutes());
			lang.send(s, left < 0 ? "see.state-on-no-limit" : "see.state-on",
					"minutes", left);
		} else {
			lang.send(s, "see.state-off");
		}
	}

	// The viewer of an online player with exactly this name.
	private Viewer viewerNamed(String name) {
		// Exact name only, and only online players.
		Player p = org.bukkit.Bukkit.getPlayerExact(name);
		return p == null ? null : viewers.get(p.getUniqueId());
	}

	/**
	 * Switches See on for a viewer, logs it and applies it.
	 */
	boolean seeOn(Viewer v, String by) {
		long now = System.currentTimeMillis();
		// switchOn returns false when See is already on.
		if (!see.switchOn(v.id, v.name, by, now)) {
			return false;
		}
		// Remember the masked state first, then show the real world.
		if (engine != null) {
			// The masked state goes into the memory before the player is unmasked, so it is not
			// lost.
			engine.rememberAll(v);
		}
		int max = settings.seeMaxMinutes();
		owner.getLogger().info("Anti-xray: real world ON for " + v.name
				+ " (/antixray see by " + by + " at " + when(now) + "; ends "
				+ (max > 0 ? "after " + max + " minutes, " : "")
				+ "when switched off, on quit or on restart).");
		apply(v);
		return true;
	}

	/**
	 * Switches See off, logs why, and masks the viewer again.
	 *
	 * @return whether See was on at all
	 */
	boolean seeOff(UUID id, String why) {
		// Null means See was not on.
		SeeToggles.On o = see.switchOff(id);
		if (o == null) {
			return false;
		}
		ended(o, why);
		return true;
	}

	/**
	 * Logs the end of a See with its duration and applies it to the viewer while the plugin
	 * is enabled.
	 */
	private void ended(SeeToggles.On o, String why) {
		UUID id = o.id();
		// A later See starts with fresh reminders.
		reminders.remove(id);
		long now = System.currentTimeMillis();
		owner.getLogger().info("Anti-xray: real world OFF for " + o.name() + " (" + why + " at "
				+ when(now) + ", was on for " + Math.max(0, (now - o.since()) / 60_000L)
				+ " min).");
		Viewer v = viewers.get(id);
		// apply is skipped once the hosting plugin is no longer enabled.
		if (v != null && owner.isEnabled()) {
			apply(v);
		}
	}

	/**
	 * The time as an ISO date with offset, to the second.
	 */
	static String when(long millis) {
		// The system time zone, to the second, with its offset.
		return java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis),
						java.time.ZoneId.systemDefault())
				.truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
				.format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/**
	 * The time each See player last got a reminder, keyed by player.
	 */
	private final Map<UUID, Long> reminders = new java.util.HashMap<>();

	/**
	 * Ends See at its time limit, and shows the reminder in the action bar at the configured
	 * interval and once in the last minute.
	 */
	void seeTick() {
		// Runs every 40 ticks, two seconds.
		long now = System.currentTimeMillis();
		int max = settings.seeMaxMinutes();
		// Toggles past their limit end here and their players are told.
		for (SeeToggles.On o : see.expire(now, max)) {
			ended(o, "time limit of " + max + " minutes");
			org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayer(o.id());
			if (p != null) {
				lang.send(p, "see.expired", "minutes", max);
			}
		}
		for (SeeToggles.On o : see.all()) {
			Player p = org.bukkit.Bukkit.getPlayer(o.id());
			if (p == null) {
				continue;
			}
			int left = see.minutesLeft(o.id(), now, max);
			Long last = reminders.get(o.id());
			long interval = settings.reminderSeconds() * 1000L; // zero: no repeated reminders
			// The last-minute mark; with max 30 and See switched on at T it lies at T + 29 min. A
			// reminder is shown on the first pass, once in the last minute if none came after that
			// mark, and otherwise whenever the interval has passed.
			long warning = o.since() + max * 60_000L - 60_000L;
			// The last-minute reminder comes once.
			if (last != null && (left != 1 || last >= warning)
					&& (interval == 0 || now - last < interval)) {
				continue;
			}
			reminders.put(o.id(), now);
			lang.actionBar(p, left < 0 ? "see.reminder-no-limit" : "see.reminder",
					"minutes", left);
		}
	}

	/**
	 * Refuses a command while the plugin is off.
	 *
	 * @return whether something was refused (message already sent)
	 */
	private boolean refuse(org.bukkit.command.CommandSender s) {
		// A running plugin refuses nothing.
		if (offReason == null) {
			return false;
		}
		lang.send(s, "is-off", "reason", diagnosis(s));
		return true;
	}

	/**
	 * Repair override: shows one player everything and sends his chunks again.
	 */
	void revealAll(org.bukkit.command.CommandSender s, String name) {
		// Runs even while the plugin is off, since it only shows the world.
		Player p = org.bukkit.Bukkit.getPlayerExact(name);
		Viewer v = p == null ? null : viewers.get(p.getUniqueId());
		if (v == null) {
			lang.send(s, "unknown-player", "player", name);
			return;
		}
		// revealAll makes the timers skip this viewer until reset or a new mask decision.
		v.revealAll = true;
		v.queue.clear();
		showAll(v); // entity hides would veil what has just become visible
		v.state.clear();
		int n = resend(v, p);
		owner.getLogger().info("Anti-xray: everything revealed for " + p.getName() + " by "
				+ s.getName() + " (" + n + " chunks sent again).");
		lang.send(s, "revealed-all", "player", p.getName(), "chunks", n);
	}

	/**
	 * `/antixray reset <player>`: builds the mask anew and sends everything again, without
	 * repair override and without touching the memory.
	 */
	void reset(org.bukkit.command.CommandSender s, String name) {
		// Unlike reveal-all, reset is refused while the plugin is off.
		if (refuse(s)) {
			return;
		}
		Player p = org.bukkit.Bukkit.getPlayerExact(name);
		Viewer v = p == null ? null : viewers.get(p.getUniqueId());
		if (v == null) {
			lang.send(s, "unknown-player", "player", name);
			return;
		}
		v.revealAll = false;
		v.queue.clear();
		v.state.clear();
		// The memory is left alone; the next search and the chunk resend rebuild the mask.
		v.lastEyeCell = Long.MIN_VALUE; // a fresh search next time
		// Re-read, since the config or See may have changed since the join.
		v.masked = wantMasked(p); // the config could have changed
		int n = resend(v, p);
		lang.send(s, "reset-done", "player", p.getName(), "chunks", n);
	}

	/**
	 * `/antixray world <world> <on|off>`: switches the protection for one world; players are
	 * asked to confirm when it is the last protected one.
	 */
	void world(org.bukkit.command.CommandSender s, String world, String state,
			boolean confirmed) {
		// Accepts the same words as See states.
		if (!SeeToggles.isState(state)) {
			lang.send(s, "world-usage");
			return;
		}
		if (org.bukkit.Bukkit.getWorld(world) == null) {
			lang.send(s, "unknown-world", "world", world);
			return;
		}
		// Any state except "off" counts as on.
		boolean on = !state.equalsIgnoreCase("off");
		// Bukkit.getWorld was checked above, so the world exists; its stored name replaces the
		// typed spelling.
		world = org.bukkit.Bukkit.getWorld(world).getName();
		// Only players confirm turning off the last protected world; the console does it at once.
		if (s instanceof Player && lastWorld(world, on) && !confirmed) {
			lang.send(s, "last-world", "world", world);
			return;
		}
		// Switching off the last protected world switches protection off altogether.
		setWorld(world, on);
		// Refused after the change, so the config is written even while the plugin is off; only
		// the answer differs.
		if (refuse(s)) {
			return;
		}
		if (!settings.protection()) {
			lang.send(s, "status.switched-off");
			return;
		}
		lang.send(s, on ? "world-on" : "world-off", "world", world);
	}

	/* /antixray prepare: surveys every protected world around its spawn ahead of time,
	 * without generating chunks; running jobs are not started again. */

	void prepare(org.bukkit.command.CommandSender sender, int radius) {
		// Surveys are prepared only while the plugin runs.
		if (refuse(sender)) {
			return;
		}
		var prep = core.survey().precompute();
		for (World world : org.bukkit.Bukkit.getWorlds()) {
			// Only protected worlds get a job.
			if (!settings.protects(world.getName())) {
				continue;
			}
			// A job that is running or paused is neither restarted nor stopped.
			var current = prep.job(world).map(job -> job.progress().state()).orElse(null);
			if (current == SurveyJob.State.RUNNING || current == SurveyJob.State.PAUSED) {
				// A running or paused job is left alone; its progress is shown below.
			} else {
				org.bukkit.Location spawn = world.getSpawnLocation();
				// Without generation the job surveys only chunks that already exist.
				prep.start(world, spawn.getBlockX(), spawn.getBlockZ(), radius,
						JobOptions.defaults().withGenerate(false));
				lang.send(sender, "survey-start", "world", world.getName(), "x",
						spawn.getBlockX(), "z", spawn.getBlockZ(), "radius", radius);
			}
			prep.job(world).ifPresent(job -> {
				var progress = job.progress();
				lang.send(sender, "survey-progress", "world", world.getName(),
						"done", progress.done(), "total", progress.total());
			});
		}
	}

	/**
	 * Sends the status lines.
	 */
	void status(org.bukkit.command.CommandSender s) {
		for (String line : statusLines(s)) {
			s.sendMessage(line);
		}
	}

	/**
	 * Built as lines so the menu and the command can share them.
	 */
	java.util.List<String> statusLines(org.bukkit.command.CommandSender s) {
		var out = new java.util.ArrayList<String>();
		String state = offReason != null
				? lang.plain(s, "status.off", "reason", diagnosis(s))
				: settings.protection()
						? lang.plain(s, "status.on") : lang.plain(s, "status.switched-off");
		out.add(lang.plain(s, "status.title", "state", state));
		// the self-test line in both switch states
		out.add(lang.plain(s, "status.selftest", "result",
				offReason != null ? diagnosis(s)
						: engine == null ? lang.plain(s, "selftest-pending") : "PASS",
				"platform", Platform.describe()));
		// Before start() finishes only the title and self-test lines exist.
		if (engine == null) {
			return out; // not started: the rest does not exist yet
		}
		int masked = 0;
		for (Viewer v : viewers.values()) {
			// Counted with masked(), which also requires the player's world to be protected.
			if (v.player != null && masked(v.player)) {
				masked++;
			}
		}
		out.add(lang.plain(s, "status.players", "masked", masked, "online", viewers.size()));
		// Players who see the real world.
		out.add(lang.plain(s, "status.see", "players", see.names(
				System.currentTimeMillis(), settings.seeMaxMinutes())));
		var repairs = viewers.values().stream().filter(viewer -> viewer.revealAll)
				.map(viewer -> viewer.name)
				.sorted(String.CASE_INSENSITIVE_ORDER).toList();
		if (!repairs.isEmpty()) {
			out.add(lang.plain(s, "repair-overrides", "players", String.join(", ", repairs)));
		}
		SeenMemory mem = engine.memory;
		if (mem == null) {
			out.add(lang.plain(s, "status.memory-off"));
		} else {
			int ch = 0;
			for (UUID id : mem.loaded()) {
				ch += mem.chunks(id);
			}
			out.add(lang.plain(s, "status.memory", "players", mem.players(),
					"chunks", ch, "hits", stats.get("chunksFromMemory")));
		}
		// The Core path replaces the own filter; the status summary follows its counters.
		long before = corePath != null ? corePath.bytesBefore() : stats.get("bytesBefore");
		long after = corePath != null ? corePath.bytesAfter() : stats.get("bytesAfter");
		var ns = stats.samples("chunkNanosNetty");
		String micros = corePath != null ? corePath.micros()
				: ns == null ? "-"
				: String.format(java.util.Locale.ROOT, "%.0f/%.0f",
				ns.percentile(0.5) / 1000.0, ns.percentile(0.95) / 1000.0);
		// Saved percent is (before - after) / before, for example 1000 bytes before and 400 after
		// give 60 %; zero before shows 0 %.
		out.add(lang.plain(s, "status.chunks", "chunks", stats.get("chunksMasked"),
				"failClosed", stats.get("chunksFailClosed"),
				"held", stats.get("chunksHeld"), "timeouts", stats.get("holdTimeouts"),
				"saved", before == 0 ? "0 %" : String.format(java.util.Locale.ROOT, "%.0f %%",
						100.0 * (before - after) / before),
				"micros", micros));
		out.add(lang.plain(s, "status.reveals", "pairs", stats.get("pairsQueued"),
				"cells", stats.get("revealCells"), "kb", stats.get("revealBytes") / 1024,
				"digs", stats.get("digReveals"), "rescues", stats.get("stuckRescues"),
				"corrections", stats.get("corrections")));
		// Survey progress and counts per world.
		for (World w : org.bukkit.Bukkit.getWorlds()) {
			core.survey().precompute().job(w).ifPresent(job -> {
				var progress = job.progress();
				out.add(lang.plain(s, "survey-progress", "world", w.getName(),
						"done", progress.done(), "total", progress.total()));
			});
			// A world without masks reports zero surveyed chunks.
			WorldMasks wm = engine.world(w.getUID());
			int loaded = w.getLoadedChunks().length;
			out.add(lang.plain(s, "status.world", "world", w.getName(), "state",
					lang.plain(s, offReason == null && settings.protection()
									&& settings.protects(w.getName())
							? "status.protected" : "status.unprotected"),
					"surveyed", wm == null ? 0 : wm.size(), "loaded", loaded,
					"cells", core.survey().openCells().tracked(w),
					"paper", lang.plain(s, Compat.paperState(nms.paperAntiXray(w)))));
		}
		String conflict = Compat.conflicts(this);
		if (!conflict.isEmpty()) {
			out.add(lang.plain(s, "activation-conflict", "names", conflict));
		}
		String compat = Compat.integrations(this, s);
		if (!compat.isEmpty()) {
			out.add(lang.plain(s, "status.compat", "notes", compat));
		}
		return out;
	}

	/**
	 * Paper's own anti-xray setting of this world, or null before the internals are loaded.
	 */
	String paperAntiXray(World w) {
		// Before nms is loaded there is no value to read.
		return nms == null ? null : nms.paperAntiXray(w);
	}

	/**
	 * Whether this player is masked right now.
	 */
	boolean masked(Player p) {
		// Needs a viewer that is masked, without a repair override, in a protected world.
		Viewer v = viewers.get(p.getUniqueId());
		return v != null && v.masked && !v.revealAll
				&& settings.protects(p.getWorld().getName());
	}
}
