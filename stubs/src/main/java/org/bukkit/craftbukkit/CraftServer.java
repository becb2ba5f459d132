/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import io.papermc.paper.antixray.ChunkPacketBlockControllerAntiXray;
import net.kyori.adventure.text.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: boots the internals with the worlds {@code world} and {@code world_nether}
 * in a folder, loads plug-ins, keeps players, and runs ticks on its main thread (the thread that
 * created it).
 */
public final class CraftServer implements Server {
  public static final String BUKKIT_VERSION = "26.2-R0.1-SNAPSHOT";
  /** The seed every world is generated from. */
  public static final long SEED = 2602L;
  private static volatile CraftServer instance;

  private final File folder;
  private final Thread mainThread = Thread.currentThread();
  private final MinecraftServer server;
  private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
  private final List<CraftPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final Map<UUID, CraftPersistentDataContainer> playerData = new HashMap<>();
  private final Map<String, Map<String, Boolean>> grants = new HashMap<>();
  private final Logger logger = logger(null);
  private final CraftPluginManager plugins = new CraftPluginManager(this);
  private final CraftScheduler scheduler = new CraftScheduler();
  private final CraftServicesManager services = new CraftServicesManager();
  private final CraftCommandMap commands = new CraftCommandMap();
  private final ConsoleCommandSender console = new ConsoleSender();
  private boolean stopped;

  /** Boots the internals and the worlds in the folder and makes this the running server. */
  public CraftServer(File folder) {
    this.folder = folder.getAbsoluteFile();
    new File(this.folder, "plugins").mkdirs();
    instance = this;
    Bukkit.setServer(this);
    server = new MinecraftServer();
    boolean paperAntiXray = YamlConfiguration.loadConfiguration(new File(this.folder, "config/paper-world-defaults.yml"))
        .getBoolean("anticheat.anti-xray.enabled", false);
    world("world", World.Environment.NORMAL, paperAntiXray);
    world("world_nether", World.Environment.NETHER, paperAntiXray);
    loadPlayerData();
    ConsoleLines.register(this);
  }

  private void world(String name, World.Environment env, boolean paperAntiXray) {
    UUID id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    ServerLevel level = server.createLevel(name, id, env, SEED);
    if (paperAntiXray) level.chunkPacketBlockController = new ChunkPacketBlockControllerAntiXray();
    CraftWorld w = new CraftWorld(this, level);
    worlds.put(name, w);
    level.keepSpawnLoaded(2);
    level.listeners.add(new ServerLevel.Listener() {
      @Override public void chunkUnloaded(LevelChunk c) { plugins.callEvent(new ChunkUnloadEvent(new CraftChunk(w, c.chunkX(), c.chunkZ()))); }
    });
  }

  /** The running server, or null. */
  public static CraftServer get() { return instance; }

  /** The internals (reached by the plug-in through reflection). */
  public MinecraftServer getServer() { return server; }

  public File getFolder() { return folder; }

  /** Loads Core ({@code VystormCore}) and then every plugins/*.jar, in depend order; enable with {@link #enablePlugins()}. */
  public void loadPlugins() {
    plugins.loadCore();
    plugins.loadJars(new File(folder, "plugins"));
  }

  /** Loads a plug-in from a jar or a classes directory holding plugin.yml, with the given class loader (null: its own). */
  public JavaPlugin loadPlugin(File source, ClassLoader loader) { return plugins.load(source, loader); }

  /** Enables the loaded plug-ins in load order, then announces the worlds. */
  public void enablePlugins() {
    plugins.enableAll();
    worlds.values().forEach(w -> plugins.callEvent(new WorldLoadEvent(w)));
  }

  /** One tick: queued console lines, due tasks, players whose connection closed, then the internals' tick. */
  public void tick() {
    Console.runPending();
    scheduler.tick();
    for (CraftPlayer p : players) if (p.getHandle().disconnected()) quit(p);
    server.tick();
  }

  /** Disables the plug-ins in reverse order, lets the players go and saves their data. */
  public void stop() {
    if (stopped) return;
    stopped = true;
    for (CraftPlayer p : players) quit(p);
    plugins.disableAll();
    savePlayerData();
    HandlerList.unregisterAll();
    Console.reset();
    Console.print("Server stopped.");
    if (instance == this) instance = null;
    if (Bukkit.getServer() == this) Bukkit.setServer(null);
  }

  public boolean isStopped() { return stopped; }

  // ---- players

  /** Connects a player at the first world's spawn: pre-login, internals, join event. */
  public CraftPlayer join(String name, boolean op, boolean legacy) {
    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    var pre = new org.bukkit.event.player.AsyncPlayerPreLoginEvent(id);
    Thread login = new Thread(() -> plugins.callEvent(pre), "login " + name);
    login.start();
    try { login.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    CraftWorld w = worlds.values().iterator().next();
    var spawn = w.getSpawnLocation();
    var handle = server.addPlayer(id, name, w.getHandle(), spawn.getX(), spawn.getY(), spawn.getZ());
    CraftPlayer p = new CraftPlayer(this, handle, op, legacy);
    players.add(p);
    plugins.callEvent(new org.bukkit.event.player.PlayerJoinEvent(p));
    if (p.isOnline()) Console.print(name + " joined the game");
    return p;
  }

  /** Lets a player go: quit event, then out of the internals. */
  public void quit(CraftPlayer p) {
    if (!players.contains(p)) return;
    plugins.callEvent(new org.bukkit.event.player.PlayerQuitEvent(p));
    p.closeInventory();
    players.remove(p);
    p.markOffline();
    server.removePlayer(p.getHandle());
    Console.print(p.getName() + " left the game");
  }

  /** The player's plug-in data, kept across joins and restarts (playerdata.yml). */
  public CraftPersistentDataContainer playerData(UUID id) { return playerData.computeIfAbsent(id, k -> new CraftPersistentDataContainer()); }

  /** Grants (true) or denies (false) a node to a player by name; null removes the entry. */
  public void grant(String player, String node, Boolean value) {
    Map<String, Boolean> m = grants.computeIfAbsent(player.toLowerCase(Locale.ROOT), k -> new HashMap<>());
    if (value == null) m.remove(node.toLowerCase(Locale.ROOT)); else m.put(node.toLowerCase(Locale.ROOT), value);
  }

  /** The node's explicit grant for the player, or null. */
  public Boolean grantOf(String player, String node) {
    Map<String, Boolean> m = grants.get(player.toLowerCase(Locale.ROOT));
    return m == null ? null : m.get(node.toLowerCase(Locale.ROOT));
  }

  private File dataFile() { return new File(folder, "playerdata.yml"); }

  private void loadPlayerData() {
    YamlConfiguration c = YamlConfiguration.loadConfiguration(dataFile());
    for (String id : c.getKeys(false)) {
      if (!(c.get(id) instanceof ConfigurationSection s)) continue;
      CraftPersistentDataContainer d = playerData(UUID.fromString(id));
      s.getValues(true).forEach((k, v) -> { if (!(v instanceof MemorySection)) d.load(k, v); });
    }
  }

  private void savePlayerData() {
    YamlConfiguration c = new YamlConfiguration();
    playerData.forEach((id, d) -> d.save((k, v) -> c.set(id + "." + k, v)));
    try { c.save(dataFile()); } catch (java.io.IOException e) { logger.log(Level.WARNING, "Could not save player data", e); }
  }

  // ---- internals

  /** The wrapper of a level. */
  public CraftWorld world(ServerLevel level) {
    for (CraftWorld w : worlds.values()) if (w.getHandle() == level) return w;
    throw new IllegalArgumentException("unknown level " + level);
  }

  public CraftScheduler scheduler() { return scheduler; }

  /** Runs a console command (not a console line of its own). */
  void consoleCommand(String line) { dispatchCommand(console, line); }

  /** A logger printing {@code [INFO] [name] msg} through the console (no name: the server's). */
  public static Logger logger(String name) {
    Logger l = new Logger(name == null ? "Server" : name, null) {};
    l.setUseParentHandlers(false);
    l.addHandler(new Handler() {
      @Override public void publish(LogRecord r) {
        if (!isLoggable(r)) return;
        int v = r.getLevel().intValue();
        String level = v >= Level.SEVERE.intValue() ? "ERROR" : v >= Level.WARNING.intValue() ? "WARN" : v >= Level.INFO.intValue() ? "INFO" : "DEBUG";
        String msg = r.getParameters() == null ? r.getMessage() : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
        Console.print("[" + level + "] " + (name == null ? "" : "[" + name + "] ") + msg);
        if (r.getThrown() != null) {
          StringWriter s = new StringWriter();
          r.getThrown().printStackTrace(new PrintWriter(s));
          s.toString().lines().forEach(Console::print);
        }
      }
      @Override public void flush() {}
      @Override public void close() {}
    });
    return l;
  }

  // ---- Server

  @Override public String getName() { return "Paper"; }
  @Override public String getBukkitVersion() { return BUKKIT_VERSION; }
  @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

  @Override public World getWorld(UUID id) {
    for (CraftWorld w : worlds.values()) if (w.getUID().equals(id)) return w;
    return null;
  }

  @Override public World getWorld(String name) { return worlds.get(name); }
  @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

  @Override public Player getPlayer(UUID id) {
    for (CraftPlayer p : players) if (p.getUniqueId().equals(id)) return p;
    return null;
  }

  @Override public Player getPlayerExact(String name) {
    for (CraftPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
    return null;
  }

  @Override public Entity getEntity(UUID id) {
    Player p = getPlayer(id);
    if (p != null) return p;
    for (CraftWorld w : worlds.values()) {
      for (var e : w.getHandle().entities()) if (e.getUUID().equals(id)) return new CraftEntity(w, e);
    }
    return null;
  }

  @Override public CraftPluginManager getPluginManager() { return plugins; }
  @Override public CraftScheduler getScheduler() { return scheduler; }
  @Override public CraftServicesManager getServicesManager() { return services; }
  @Override public ConsoleCommandSender getConsoleSender() { return console; }
  @Override public int getViewDistance() { return server.viewDistance(); }
  @Override public CommandMap getCommandMap() { return commands; }

  /** Runs a command line (without the slash); unknown commands and failures are told to the sender. */
  @Override public boolean dispatchCommand(CommandSender sender, String line) {
    try {
      if (commands.dispatch(sender, line)) return true;
      sender.sendMessage("Unknown command. Type \"/help\" for help.");
    } catch (RuntimeException e) {
      sender.sendMessage("An internal error occurred while attempting to perform this command");
      logger.log(Level.SEVERE, "Command '" + line + "' failed", e);
    }
    return false;
  }

  @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new CraftInventory(holder, size, title); }
  @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
  @Override public Logger getLogger() { return logger; }

  /** The console as a command sender: every permission, messages printed plain. */
  private final class ConsoleSender implements ConsoleCommandSender {
    @Override public void sendMessage(String message) { Console.print(message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return CraftServer.this; }
    @Override public boolean isPermissionSet(String node) { return true; }
    @Override public boolean hasPermission(String node) { return true; }
  }
}
