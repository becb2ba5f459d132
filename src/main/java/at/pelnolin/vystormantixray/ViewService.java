/*
 * Implements AntiXrayView over the plugin's engine and viewer map. viewer narrows a player down to
 * one who is masked, not revealing all, in a protected world of a working engine. shownSection
 * picks a source of shown cells for one section, trying in turn the viewer's held layer, the
 * world's base mask, an unloaded placeholder and a fail-closed guess from column heights.
 * restoring converts restored core ids to server ids and covers them in every masked viewer's
 * layer in that world. core and server translate state ids lazily and cache each answer.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.blocks.StateTable;

import at.pelnolin.vystormantixray.api.AntiXrayView;
import at.pelnolin.vystormantixray.mask.MaskBuilder;
import at.pelnolin.vystormantixray.mask.Shown;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.wire.BlockTables;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * The view other plugins use: whether a viewer is hidden from, the sections to
 * ship for them, how to cover restored cells, and the edit id to report back.
 * Translates between core and server state ids.
 */
final class ViewService implements AntiXrayView {

	private final FullMode plugin;
	private final StateTable states;
	/**
	 * Filled by computeIfAbsent in core and server and never cleared, so each id is resolved once.
	 */
	private final Map<Integer, Integer> toCore = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> toServer = new ConcurrentHashMap<>();

	ViewService(FullMode plugin, StateTable states) {
		this.plugin = plugin;
		this.states = states;
	}

	@Override
	public int apiVersion() {
		return API_VERSION;
	}

	@Override
	public String version() {
		return plugin.owner.getDescription().getVersion();
	}

	@Override
	public boolean active() {
		return plugin.running() && plugin.settings.protection();
	}

	@Override
	public boolean hides(Player player, World world) {
		return viewer(player, world) != null;
	}

	private Viewer viewer(Player player, World world) {
		if (player == null || world == null || !active())
			return null;
		Engine engine = plugin.engine();
		if (engine == null || engine.broken() != null || engine.protectedWorld(world.getUID()) == null)
			return null;
		Viewer v = plugin.viewers.get(player.getUniqueId());
		if (v == null || !v.masked || v.revealAll)
			return null;
		return v;
	}

	@Override
	public int[] shownSection(Player player, World world, int chunkX, int sectionY, int chunkZ) {
		Viewer v = viewer(player, world);
		// With a player given, not being hidden from means no answer; a null player asks for the
		// world's view without any viewer.
		if (player != null && v == null)
			return null;
		if (player == null && (world == null || !active() || plugin.engine() == null
				|| plugin.engine().broken() != null || plugin.engine().protectedWorld(world.getUID()) == null))
			return null;
		WorldMasks wm = plugin.engine().protectedWorld(world.getUID());
		// Sections outside the world's mask get no answer.
		int sec = sectionY - (wm.minY() >> 4);
		if (sec < 0 || sec >= wm.sections())
			return null;
		int fill = wm.fill()[sec];
		IntUnaryOperator out = this::core;
		// A held chunk answers with the cells it sent; otherwise the core's mask
		// of the chunk is used, if there is one.
		ViewerState.Layer layer = v == null ? null : v.state.layer();
		// The held layer is used only when it belongs to this world.
		ViewChunk vc = layer != null && world.getUID().equals(layer.world()) ? layer.chunk(chunkX, chunkZ) : null;
		if (vc != null)
			return Shown.held(vc, sec, fill, out);
		MaskBuilder.Result base = wm.base(chunkX, chunkZ);
		if (base != null)
			return Shown.fresh(base.shown()[sec], fill, out);
		if (!world.isChunkLoaded(chunkX, chunkZ))
			return Shown.fresh(null, fill, out);
		// The chunk has never been masked: fail closed up to the surface of each column.
		int[] tops = new int[256];
		for (int i = 0; i < 256; i++)
			tops[i] = world.getHighestBlockYAt((chunkX << 4) | (i & 15), (chunkZ << 4) | (i >> 4)) + 1;
		// sectionY << 4 is the section's lowest block Y.
		return Shown.failClosed(sectionY << 4, tops, fill, out);
	}

	@Override
	public void restoring(World world, int chunkX, int chunkZ, int count, int[] x, int[] y, int[] z, int[] afterIds) {
		if (world == null || count <= 0 || !active())
			return;
		Engine engine = plugin.engine();
		if (engine == null || engine.broken() != null)
			return;
		WorldMasks wm = engine.protectedWorld(world.getUID());
		if (wm == null)
			return;
		// The restored ids are core state ids; the cells handed on carry the server's.
		int n = Math.min(count, Math.min(Math.min(x.length, y.length), Math.min(z.length, afterIds.length)));
		int[] server = new int[n];
		Map<Integer, Integer> tops = new HashMap<>();
		for (int i = 0; i < n; i++) {
			server[i] = server(afterIds[i]);
			// Packs local x into the high nibble and z into the low one: x 17, z 3 gives (1 << 4)
			// | 3 = 19, which the lookup below decodes with k >> 4 and k & 15.
			int key = ((x[i] & 15) << 4) | (z[i] & 15);
			// In an unloaded chunk the column top is Integer.MAX_VALUE, so no restored cell raises
			// it.
			int now = tops.computeIfAbsent(key, k -> world.isChunkLoaded(chunkX, chunkZ)
					? world.getHighestBlockYAt((chunkX << 4) | (k >> 4), (chunkZ << 4) | (k & 15)) : Integer.MAX_VALUE);
			// A non-air restored block above the current top raises that column's top to its y.
			if (!states.air(afterIds[i]) && y[i] > now)
				tops.put(key, y[i]);
		}
		Shown.Restored cells = new Shown.Restored() {
			@Override
			public int size() {
				return n;
			}

			@Override
			public int x(int i) {
				return x[i];
			}

			@Override
			public int y(int i) {
				return y[i];
			}

			@Override
			public int z(int i) {
				return z[i];
			}

			@Override
			public int state(int i) {
				return server[i];
			}
		};
		BlockTables tables = engine.tables;
		// Columns without a restored cell answer Integer.MAX_VALUE.
		IntBinaryOperator top = (bx, bz) ->
				tops.getOrDefault(((bx & 15) << 4) | (bz & 15), Integer.MAX_VALUE);
		int covered = 0;
		for (Viewer v : plugin.viewers.values()) {
			// Only viewers masked in this world hold cells to cover.
			if (!v.masked || v.revealAll || !world.getUID().equals(v.state.world()))
				continue;
			covered += Shown.cover(v.state.layer(), cells,
					s -> s >= 0 && s < tables.size() && tables.air(s), wm.fill(), top);
		}
		if (covered > 0)
			plugin.stats.add("restores.covered", covered);
	}

	@Override
	public void edited(UUID editId) {
		plugin.editDone(editId);
	}

	/** Core id for a server id; a state without block data maps to stone. */
	int core(int serverId) {
		return toCore.computeIfAbsent(serverId, id -> {
			// Without the server bridge or block data for the id, the id is mapped as stone.
			BlockData d = plugin.nms() == null ? null : plugin.nms().data(id);
			return states.id(d != null ? d : Material.STONE.createBlockData());
		});
	}

	/** Server id for a core id, or -1 for a state this server has no name for. */
	int server(int coreId) {
		return toServer.computeIfAbsent(coreId, id -> {
			try {
				BlockData d = states.data(id);
				// -1 when there is no block data, no server bridge, or the lookup throws.
				return d == null || plugin.nms() == null ? -1 : plugin.nms().dataId(d);
			} catch (RuntimeException unknown) {
				return -1;
			}
		});
	}
}
