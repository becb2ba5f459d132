/*
 * Serves the plugin's masks to Vystorm Core's packet view as one per-viewer mask layer. start()
 * registers the inner MaskLayer. Core then calls it to hold chunks whose mask record is missing,
 * to write fill over hidden cells in each chunk edit, and to drop block updates and object packets
 * at hidden cells. Corrections the client needs go through Out onto the player's event loop: masks
 * for pending covers and replies to the client's cell answers. There block() writes packets and
 * flush() sends them. PASSING marks a packet the hook writes itself so hides() lets it through
 * once, and tick() checks the visible changes that hides() collected.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.packet.PacketViewInterface;
import Vystorm.vystorm_core.packet.view.ChunkEdit;
import Vystorm.vystorm_core.packet.view.ChunkLayer;
import Vystorm.vystorm_core.packet.view.LayerSpec;
import Vystorm.vystorm_core.packet.view.ObjectPacket;
import Vystorm.vystorm_core.packet.view.Readiness;
import Vystorm.vystorm_core.packet.view.SectionEdit;
import Vystorm.vystorm_core.packet.view.ViewLayer;
import Vystorm.vystorm_core.packet.view.ViewStats;
import Vystorm.vystorm_core.packet.view.ViewerRef;

import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.ClientCells;
import at.pelnolin.vystormantixray.mask.Terrain;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.platform.Filter;
import at.pelnolin.vystormantixray.platform.Nms;
import at.pelnolin.vystormantixray.wire.BlockTables;
import at.pelnolin.vystormantixray.wire.CoreSections;
import at.pelnolin.vystormantixray.wire.FloorFill;
import at.pelnolin.vystormantixray.wire.SectionCodec;

import io.netty.channel.Channel;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Serves the masks as one layer on Vystorm Core's packet view. The plugin's
 * own handlers stay for the servers the view does not run on.
 */
final class CoreViewHook implements PacketPath {

    /** This plugin's only layer. */
    static final String LAYER_ID = "vystormantixray:mask";

    private final FullMode plugin;

    private final PacketViewInterface view;

    private final Engine engine;

    /**
     * Built together with the hook, so layerForTests can hand out the real inner instance bound to
     * it.
     */
    private final MaskLayer mask = new MaskLayer();

    /**
     * Volatile because stopping() sets it on one thread while drop() reads it from the viewers'
     * pipeline threads; once set, entity spawns and player-info removals are no longer dropped.
     */
    private volatile boolean stopping;

    /**
     * Null until start() has registered the layer; holdMillis() and close() check for that.
     */
    private ViewLayer layer;

    /** Looks viewers up by player id. */
    private final Function<UUID, Viewer> viewers;

    /** The writes behind the layer interface. */
    private final Out out;

    /** The writes the layer makes into a player's pipeline. The seam is here so the layer's behavior runs in tests without a channel behind it. */
    interface Out {

        /**
         * Runs the task later for the viewer; the Connections implementation runs it on the
         * channel's event loop, and drops it when there is no active channel.
         */
        void later(Viewer v, Runnable task);

        /** Writes a block packet when the player's pipeline runs on this thread (true); otherwise nothing is sent (false). */
        boolean block(Viewer v, int x, int y, int z, int state);

        /** Puts the block packets written so far on the wire with a single flush. */
        void flush(Viewer v);

    }

    /**
     * Private: hooks are built only by start() and layerForTests().
     */
    private CoreViewHook(FullMode plugin, PacketViewInterface view, Engine engine, Function<UUID, Viewer> viewers, Out out) {
        this.plugin = plugin;
        this.view = view;
        this.engine = engine;
        this.viewers = viewers;
        this.out = out;
    }

    /** The layer instance under tests: the real behavior with the write seam replaced. */
    static MaskLayer layerForTests(Engine engine, Function<UUID, Viewer> viewers, Out out) {
        // The plugin and view are passed as null; the given engine, viewer lookup and writer drive
        // the layer.
        return new CoreViewHook(null, null, engine, viewers, out).mask;
    }

    /** Registers the layer on the view. Returns null when the view does not run here or refuses the layer; the handlers then do the work. */
    static PacketPath start(FullMode plugin, API core, Engine engine, Nms nms, int holdMillis) {
        PacketViewInterface view = core.packages().packetView();
        // When the view is unsupported, the reason is logged, with "?" if Core gives none, and
        // null sends the plugin to its own handlers.
        if (!view.supported()) {
            plugin.owner.getLogger().info("Vystorm Core's packet view does not run here (" + view.unsupportedReason().orElse("?")
                    + "); the plugin uses its own handlers.");
            return null;
        }
        // Viewers are looked up by id in the plugin's viewer map; writes go through the players'
        // netty channels.
        CoreViewHook hook = new CoreViewHook(plugin, view, engine, plugin.viewers::get, new Connections(nms, engine));
        try {
            // A per-viewer mask layer that also sees object packets; Core allows it to hold a
            // chunk for at most 3000 ms.
            hook.layer = view.register(plugin.owner, LayerSpec.builder(LAYER_ID).mask().perViewer().objects(true).maxHoldMillis(3_000L).build(), hook.mask);
            // The requested hold is clamped into 0..3000 ms, so 5000 becomes 3000 and -1 becomes
            // 0.
            hook.layer.holdMillis(Math.max(0, Math.min(holdMillis, 3_000)));
            return hook;
        } catch (RuntimeException | LinkageError refused) {
            plugin.owner.getLogger().warning("Vystorm Core's packet view refused the mask layer (" + refused + "); the plugin uses its own handlers.");
            return null;
        }
    }

    Viewer viewer(ViewerRef ref) {
        // Null when no viewer is known for the ref's id; every caller checks for that.
        return this.viewers.apply(ref.id());
    }

    /**
     * The block update this thread is writing itself: a flag and the cell's
     * key, so that {@link MaskLayer#hides} lets exactly that packet through.
     */
    static final ThreadLocal<long[]> PASSING = ThreadLocal.withInitial(() -> new long[] {0L, 0L});

    /** The writes through the players' netty channels. */
    static final class Connections implements Out {

        private final Nms nms;

        private final Engine engine;

        Connections(Nms nms, Engine engine) {
            this.nms = nms;
            this.engine = engine;
        }

        private Channel channel(Viewer v) {
            // No channel when the player is gone, when there is no Nms, or when the lookup throws.
            if (v.player == null || this.nms == null) {
                return null;
            }
            try {
                return this.nms.channel(v.player);
            } catch (RuntimeException gone) {
                return null;
            }
        }

        @Override
        public void later(Viewer v, Runnable task) {
            Channel ch = channel(v);
            // Tasks for a missing or inactive channel are dropped without notice.
            if (ch == null || !ch.isActive()) {
                return;
            }
            // Failures inside the task are reported through engine.warn under the "core path
            // corrections" key instead of escaping into the event loop.
            ch.eventLoop().execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    this.engine.warn("core path corrections", "Anti-xray: correcting the blocks of " + v.name + " failed: " + e);
                }
            });
        }

        @Override
        public boolean block(Viewer v, int x, int y, int z, int state) {
            Channel ch = channel(v);
            // Only written on the channel's own event loop, so the packet stays in order.
            if (ch != null && ch.isActive() && ch.eventLoop().inEventLoop()) {
                // When Nms builds no packet, nothing is sent and the caller does not count the
                // cell.
                Object packet = this.nms.blockUpdate(x, y, z, state);
                if (packet == null) {
                    return false;
                }
                long[] pass = PASSING.get();
                pass[0] = 1L;
                // The key of this one cell, so hides() passes only the update for it.
                pass[1] = ClientCells.key(x, y, z);
                try {
                    // The void promise: a fire-and-forget correction does not need the write's completion.
                    ch.write(packet, ch.voidPromise());
                } finally {
                    // The flag is reset even when the write throws.
                    pass[0] = 0L;
                }
                return true;
            }
            // Off the event loop nothing is written; answer() and coverMasks() count only the true
            // results.
            return false;
        }

        @Override
        public void flush(Viewer v) {
            Channel ch = channel(v);
            if (ch != null) {
                ch.flush();
            }
        }

    }

    /**
     * Records the client's answers, and where the client shows a cell the
     * mask hides, writes the plugin's own block packet for it. Under an
     * outage, for exempt viewers or for another world nothing is done.
     */
    void answer(Viewer v, ClientCells.Answers answers) {
        // The layer is read once, so the world test and all of the callbacks below see the same
        // layer.
        ViewerState.Layer layer = v.state.layer();
        // Nothing is corrected during a breakdown, for exempt viewers, or for answers about a
        // world other than the layer's.
        if (this.engine.broken() != null || !Filter.filters(v) || !answers.world().equals(layer.world())) {
            return;
        }
        // A one-element array, because the anonymous Client cannot change a local int.
        int[] n = {0};
        // The viewer's cell record compares the client's states with the mask through these
        // callbacks and calls send() for the cells it corrects.
        v.cells.apply(answers.cells(), answers.states(), new ClientCells.Client() {

            @Override
            public boolean hidden(int x, int y, int z) {
                return layer.hidden(x, y, z);
            }

            @Override
            public int mask(int x, int y, int z) {
                return Filter.maskId(layer, x, y, z);
            }

            @Override
            public void send(int x, int y, int z, int state) {
                if (CoreViewHook.this.out.block(v, x, y, z, state)) {
                    n[0]++;
                }
            }

        });
        // All corrections go out with one flush, and stats change only when at least one packet
        // was written.
        if (n[0] > 0) {
            out.flush(v);
            this.engine.stats.add("clientBlocks.corrected", n[0]);
        }
    }

    /** Sends the mask for those of the given cells of one section that are still hidden, then flushes. */
    void coverMasks(Viewer v, UUID world, int cx, int sec, int cz, long[] cells) {
        ViewerState.Layer layer = v.state.layer();
        if (this.engine.broken() != null || !Filter.filters(v) || !world.equals(layer.world())) {
            return;
        }
        // Chunk and section coordinates become block origins: cx = 3 gives x0 = 48, and with minY
        // = -64 section 5 gives y0 = 16.
        int x0 = cx << 4;
        int y0 = layer.minY() + (sec << 4);
        int z0 = cz << 4;
        int n = 0;
        // A section holds 4096 cells; in k the low 4 bits are x, the next 4 are z and the top 4
        // are y. So k = 0x123 is x0 + 3, y0 + 1, z0 + 2.
        for (int k = 0; k < 4096; k++) {
            if (!Cells.bit(cells, k)) {
                continue;
            }
            int x = x0 + (k & 15);
            int y = y0 + (k >>> 8);
            int z = z0 + ((k >>> 4) & 15);
            // Cells shown again since the cover was queued are skipped.
            if (layer.hidden(x, y, z)) {
                int m = Filter.maskOrFill(this.engine, layer, x, y, z);
                // A negative id means no mask for the cell, so nothing is sent for it.
                if (m >= 0 && out.block(v, x, y, z, m)) {
                    n++;
                }
            }
        }
        if (n > 0) {
            out.flush(v);
            this.engine.stats.add("covered.masked", n);
        }
    }

    /** Marks the viewer as tapped and handles the client's answers on its event loop. */
    @Override
    public void joined(Viewer v, Player p) {
        // The client's answers arrive through the poster and are handed to out.later(), so
        // answer() runs on the viewer's event loop, where block() can write.
        v.tapped = true;
        v.cells.poster(answers -> out.later(v, () -> answer(v, answers)));
    }

    /** The chunks Core holds for the player. */
    @Override
    public Set<Long> held(Player player) {
        return this.view.heldChunks(player);
    }

    /** Resends one chunk through Core's packet view. */
    @Override
    public void resend(Player player, long key) {
        // The number of chunks Core reports as resent is added to the stats.
        this.engine.stats.add("chunksResent", this.view.resend(player, List.of(key)));
    }

    /** The hold for chunks whose masks are not ready, capped at 3 s. */
    @Override
    public void holdMillis(int millis) {
        // Ignored before registration and after the layer is closed; otherwise clamped like in
        // start().
        if (this.layer != null && !this.layer.isClosed()) {
            this.layer.holdMillis(Math.max(0, Math.min(millis, 3_000)));
        }
    }

    @Override
    public void stopping() {
        this.stopping = true;
    }

    @Override
    public void close() {
        // Only a registered layer is closed.
        if (this.layer != null) {
            this.layer.close();
        }
    }

    private ViewStats.Layer row() {
        // A linear search by LAYER_ID; null when Core lists no row for it.
        for (ViewStats.Layer l : this.view.stats().layers()) {
            if (l.id().equals(LAYER_ID)) {
                return l;
            }
        }
        return null;
    }

    @Override
    public long bytesBefore() {
        return this.view.stats().counter("chunk.bytesBefore");
    }

    @Override
    public long bytesAfter() {
        return this.view.stats().counter("chunk.bytesAfter");
    }

    /** p50/p95 of the layer's times in microseconds, or "-" before the first chunk. */
    @Override
    public String micros() {
        ViewStats.Layer l = row();
        // "-" when there is no row or no chunk yet; otherwise rounded to whole microseconds, such
        // as "120/480".
        return l != null && l.chunks() != 0 ? String.format(Locale.ROOT, "%.0f/%.0f", l.p50Micros(), l.p95Micros()) : "-";
    }

    @Override
    public String describe() {
        return "masks through Vystorm Core's packet view (layer vystormantixray:mask)";
    }

    /** The mask layer Core calls for each viewer. */
    final class MaskLayer implements ChunkLayer {

        /** The hook this layer belongs to. */
        CoreViewHook hook() {
            return CoreViewHook.this;
        }

        @Override
        public boolean interested(ViewerRef ref, UUID world, int cx, int cz) {
            Viewer v = viewer(ref);
            // The layer takes part only for a known, filtered viewer in a protected world while
            // the engine is not broken.
            return v != null && engine.broken() == null && Filter.filters(v) && engine.protectedWorld(world) != null;
        }

        @Override
        public Readiness ready(ViewerRef ref, UUID world, int cx, int cz) {
            // Unprotected worlds are always READY; a protected world's chunk is held only while
            // its record is missing.
            WorldMasks wm = engine.protectedWorld(world);
            // Held while the chunk's mask record is still missing.
            return wm != null && wm.record(cx, cz) == null ? Readiness.HOLD : Readiness.READY;
        }

        @Override
        public void held(ViewerRef ref, UUID world, int cx, int cz) {
            // Asks the engine for the missing mask record so the hold can end, and counts the held
            // chunk.
            engine.want(world, cx, cz);
            engine.stats.inc("chunksHeld");
        }

        @Override
        public void apply(ViewerRef ref, ChunkEdit edit) {
            Viewer v = viewer(ref);
            if (v == null) {
                // Unlike the other callbacks, a missing viewer here throws instead of being
                // skipped.
                throw new IllegalStateException("no viewer " + ref.name());
            }
            UUID world = edit.world();
            WorldMasks wm = engine.protectedWorld(world);
            // Chunks of unprotected worlds pass unchanged.
            if (wm == null) {
                return;
            }
            int cx = edit.chunkX();
            int cz = edit.chunkZ();
            // Core's chunk must have the same world height as the masks.
            int minY = wm.minY();
            int sections = wm.sections();
            if (edit.sections() != sections || edit.minY() != minY) {
                throw new IllegalStateException("world height differs: Core " + edit.minY() + "/" + edit.sections() + ", masks " + minY + "/" + sections);
            }
            BlockTables t = engine.tables;
            // The terrain index is built only when the tables have terrain, and is then shared by
            // the column scan, the decision and hide(), so the chunk is indexed once.
            CoreSections index = t.hasTerrain() ? new CoreSections(edit) : null;
            Terrain.Columns cols = index == null ? null : index.columns(t);
            // Decides what the viewer sees in this chunk; the heightmap tops are passed as a
            // method reference.
            ChunkMasks.Decision d = ChunkMasks.decide(engine, v, wm, world, cx, cz, index, cols, edit::heightmapTops);
            // Writes fill over the hidden cells of Core's chunk, then records the decision and the
            // floor ids that differ from the fill.
            SectionCodec.Result floors = CoreViewHook.hide(edit, d.chunk().effective(), wm.fill(), t, d.ground(), index);
            ChunkMasks.written(engine, v, d, cx, cz, floors.floorCells, floors.floorIds, floors.floors);
        }

        @Override
        public boolean hides(ViewerRef ref, UUID world, int x, int y, int z) {
            // The hook's own correction for this cell is checked first and passes exactly once.
            long[] pass = PASSING.get();
            if (pass[0] != 0 && pass[1] == ClientCells.key(x, y, z)) {
                // the plugin's own block update passes once
                pass[0] = 0;
                return false;
            }
            Viewer v = viewer(ref);
            if (v == null) {
                return false;
            }
            if (!v.state.hidden(x, y, z)) {
                // A visible change may open a hidden room: remembered for the opener check in tick().
                if (engine.tables.hasTerrain() && openerChecks.size() < MAX_OPENER_CHECKS) {
                    openerChecks.add(new Cell(v.state.world(), x, y, z));
                }
                return false;
            }
            ViewerState.Layer layer = v.state.layer();
            // The chunk comes from the block coordinates and the section from y relative to the
            // layer's minY.
            ViewChunk vc = layer.chunk(x >> 4, z >> 4);
            int sec = (y - layer.minY()) >> 4;
            // Without a pending cover the update is dropped and noted for the viewer's cell
            // record; with one, the mask for this single cell is sent later on the event loop.
            if (vc == null || !vc.takeCoverPending(sec, Cells.index(x, y, z))) {
                v.cells.dropped(x, y, z);
            } else {
                // A pending cover for this cell: its mask is sent later on the event loop.
                long[] one = new long[Cells.WORDS];
                Cells.set(one, Cells.index(x, y, z));
                UUID w = layer.world();
                out.later(v, () -> coverMasks(v, w, x >> 4, sec, z >> 4, one));
            }
            // Counted in both branches, since the update is dropped either way.
            engine.stats.inc("dropped.BlockUpdate");
            return true;
        }

        @Override
        public long[] hiddenCells(ViewerRef ref, UUID world, int cx, int sectionY, int cz) {
            Viewer v = viewer(ref);
            if (v == null) {
                // UNKNOWN for an unknown viewer or a world other than the viewer's layer.
                return UNKNOWN;
            }
            ViewerState.Layer layer = v.state.layer();
            if (!world.equals(layer.world())) {
                return UNKNOWN;
            }
            ViewChunk vc = layer.chunk(cx, cz);
            if (vc == null) {
                // Null both when there is no chunk state and, below, when every cell is shown.
                return null;
            }
            // sectionY is an absolute section index: with minY = -64 it is offset by -4, so
            // sectionY 0 is section 4.
            int sec = sectionY - (layer.minY() >> 4);
            // Pending covers are taken out, so each is sent only once, on the event loop.
            long[] pending = vc.takeCoverPending(sec);
            if (pending != null) {
                out.later(v, () -> coverMasks(v, world, cx, sec, cz, pending));
            }
            long[] shown = vc.effective(sec);
            if (Cells.isAll(shown)) {
                return null;
            }
            // The hidden cells are the inverse of the shown bits.
            long[] hidden = new long[Cells.WORDS];
            for (int i = 0; i < Cells.WORDS; i++) {
                hidden[i] = ~shown[i];
            }
            return hidden;
        }

        @Override
        public boolean drop(ViewerRef ref, ObjectPacket p) {
            Viewer v = viewer(ref);
            if (v == null) {
                return false;
            }
            switch (p.kind()) {
                case ADD_ENTITY:
                    if (stopping || !engine.hideEntities) {
                        return false;
                    }
                    int x = p.blockX();
                    int y = p.blockY();
                    int z = p.blockZ();
                    // A spawn is dropped when the block at its feet or the one above is hidden and
                    // the engine agrees to suppress it.
                    if (!v.state.hidden(x, y, z) && !v.state.hidden(x, y + 1, z)) {
                        return false;
                    }
                    if (!engine.suppressSpawn(v, p.entityId())) {
                        return false;
                    }
                    engine.stats.inc("dropped.AddEntity");
                    return true;
                case PLAYER_INFO_REMOVE:
                    if (stopping) {
                        return false;
                    }
                    if (engine.broken() != null || !Filter.filters(v)) {
                        return false;
                    }
                    // A removal is dropped if it names any player this viewer has hidden.
                    for (UUID u : p.profileIds()) {
                        if (v.hiddenPlayers.contains(u)) {
                            engine.stats.inc("dropped.PlayerInfoRemove");
                            return true;
                        }
                    }
                    return false;
                default:
                    // Every other kind is dropped at a hidden cell and counted under its name, so
                    // SOUND adds to "dropped.Sound".
                    if (!v.state.hidden(p.blockX(), p.blockY(), p.blockZ())) {
                        return false;
                    }
                    engine.stats.inc("dropped." + NAMES.apply(p.kind()));
                    return true;
            }
        }

        @Override
        public void clientWorld(ViewerRef ref, UUID world, int minY, int sections) {
            Viewer v = viewer(ref);
            // Only a real world change clears the viewer's state and records the new world height.
            if (v != null && !world.equals(v.state.world())) {
                ChunkMasks.worldChanged(engine, v);
                v.state.world(world, minY, sections);
            }
        }

        @Override
        public void clientReset(ViewerRef ref) {
            Viewer v = viewer(ref);
            if (v != null) {
                ChunkMasks.reset(engine, v);
            }
        }

        @Override
        public void forgotten(ViewerRef ref, UUID world, int cx, int cz) {
            Viewer v = viewer(ref);
            // Forgotten chunks are not tracked during a breakdown.
            if (v != null && engine.broken() == null) {
                ChunkMasks.forgotten(engine, v, cx, cz);
            }
        }

        @Override
        public void notAttached(ViewerRef ref, Player player, String why) {
            plugin.notTappedByCore(player, why);
        }

        @Override
        public void stopped(String why) {
            // Marking the engine broken makes the broken() checks here skip masking and
            // corrections.
            engine.breakdown("Vystorm Core's packet view switched itself off: " + why);
        }

    }

    /** Counter names of the dropped object packets, per kind. */
    static final Function<ObjectPacket.Kind, String> NAMES = k -> switch (k) {
        // The switch expression has no default, so it must name every kind.
        case ADD_ENTITY -> "AddEntity";
        case PLAYER_INFO_REMOVE -> "PlayerInfoRemove";
        case SOUND -> "Sound";
        case PARTICLES -> "Particles";
        case BLOCK_EVENT -> "BlockEvent";
        case BLOCK_DESTRUCTION -> "BlockDestruction";
        case LEVEL_EVENT -> "LevelEvent";
        case BLOCK_ENTITY_DATA -> "BlockEntityData";
    };

    /** A visible cell whose change may open a hidden room. */
    record Cell(UUID world, int x, int y, int z) {
    }

    /**
     * Filled from hides() on the pipeline threads and drained by tick(); a concurrent set lets
     * both reach it at once, and record equality removes duplicates.
     */
    final Set<Cell> openerChecks = ConcurrentHashMap.newKeySet();

    /** Most cells waiting for the opener check. */
    static final int MAX_OPENER_CHECKS = 4096;

    /** Checks up to 256 waiting cells per tick and resends the chunk where a cell now opens a hidden room. */
    @Override
    public void tick() {
        Iterator<Cell> it = openerChecks.iterator();
        // At most 256 cells per tick; the rest wait for later ticks.
        for (int n = 0; it.hasNext() && n < 256; n++) {
            Cell c = it.next();
            // Removed before it is checked, so a cell that fails or sits in an unloaded chunk is
            // not tried again.
            it.remove();
            World w = c.world() == null ? null : Bukkit.getWorld(c.world());
            if (w == null || !w.isChunkLoaded(c.x() >> 4, c.z() >> 4)) {
                continue;
            }
            int state;
            try {
                // The current block is turned into Core's wire id.
                state = view.wireId(w.getBlockAt(c.x(), c.y(), c.z()).getBlockData());
            } catch (RuntimeException | LinkageError failed) {
                engine.warn("opener check", "Anti-xray: a door check failed (" + failed + "); the room behind it opens with the next chunk send.");
                continue;
            }
            // Only a cell whose new block opens a hidden room makes the chunk go out again.
            if (ChunkMasks.opens(engine, state)) {
                engine.resend(c.world(), c.x() >> 4, c.z() >> 4);
            }
        }
    }

    /**
     * Writes the fill over the cells the mask hides. Underground sections get
     * the plain fill; above ground each hidden cell gets its floor id, and the
     * ids that differ from the fill are recorded in the result.
     */
    static SectionCodec.Result hide(ChunkEdit edit, long[][] shown, int[] fill, BlockTables t, int[] ground, CoreSections index) {
        SectionCodec.Result res = new SectionCodec.Result();
        if (!t.hasTerrain()) {
            // Without terrain the ground is ignored, so no FloorFill is built.
            ground = null;
        }
        int minGround = FloorFill.minGround(ground);
        // Stops at the shorter of the mask and Core's chunk.
        int sections = Math.min(shown.length, edit.sections());
        // Reuses the caller's index when there is one, and builds its own otherwise.
        FloorFill floors = ground == null ? null : new FloorFill(index != null ? index : new CoreSections(edit), t, edit.sections());
        // One buffer is reused for every section's inverted mask.
        long[] hidden = new long[Cells.WORDS];
        for (int sec = 0; sec < sections; sec++) {
            long[] m = shown[sec];
            // A missing or fully shown section is left as Core sent it.
            if (m == null || Cells.isAll(m)) {
                continue;
            }
            int f = fill[sec];
            boolean underground = FloorFill.underground(sec, ground, minGround);
            SectionEdit s = edit.section(sec);
            // An underground section with nothing shown is filled whole.
            if (Cells.isNone(m) && underground) {
                s.fill(Cells.ALL, f);
                continue;
            }
            // A partly shown underground section gets the fill only where the mask's bits are
            // clear.
            if (underground) {
                for (int i = 0; i < Cells.WORDS; i++) {
                    hidden[i] = ~m[i];
                }
                s.fill(hidden, f);
            } else {
                // y0 counts blocks from the bottom of the chunk, not world y: section 3 gives 48.
                int y0 = sec * 16;
                for (int k = 0; k < 4096; k++) {
                    if (!Cells.bit(m, k)) {
                        int id = floors.hidden(k, y0, ground, f);
                        s.set(k, id);
                        // Only floor ids that differ from the section's fill are recorded in the
                        // result.
                        if (id != f) {
                            res.floor(sec, k, id);
                        }
                    }
                }
            }
        }
        return res;
    }

}
