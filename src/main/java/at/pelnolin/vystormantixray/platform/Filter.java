/*
 * Decides, per viewer, what each outgoing packet becomes, and keeps the viewer's held-chunk and
 * world bookkeeping in step. decide is the entry point for live packets. For chunk, light and
 * section packets it only returns a Kind, and the caller must later pass the serialized bytes to
 * rewrite, which parses them, applies the chunk's mask and returns new bytes or null. passing runs
 * after a packet is let through and reacts to world changes and reconfiguration, using worldOf to
 * resolve the target world. answer turns client cell answers into corrective block packets. All
 * paths share the viewer's layer, client cells and held chunks, and report counts to the engine's
 * stats.
 */
package at.pelnolin.vystormantixray.platform;

import at.pelnolin.vystormantixray.ChunkMasks;
import at.pelnolin.vystormantixray.Engine;
import at.pelnolin.vystormantixray.Viewer;
import at.pelnolin.vystormantixray.WorldMasks;
import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.mask.ClientCells;
import at.pelnolin.vystormantixray.mask.Terrain;
import at.pelnolin.vystormantixray.mask.ViewChunk;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.wire.Bytes;
import at.pelnolin.vystormantixray.wire.ChunkPacket;
import at.pelnolin.vystormantixray.wire.SectionIndex;
import at.pelnolin.vystormantixray.wire.SmallPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Decides per viewer what each outgoing packet becomes: passed, dropped, replaced by another
 * packet, or marked for a byte rewrite of chunk, light and section data.
 */
public final class Filter implements Rules {

    /** Packets whose bytes are rewritten rather than replaced. */
    public enum Kind {CHUNK, LIGHT, SECTION}

    /** Builds a block update packet for one position and state. */
    public interface BlockPacket { Object make(int x, int y, int z, int state); }

    /** Marker: "this packet does not reach this viewer". */
    public static final Object DROP = new Object();

    private final Nms nms;
    private final Engine engine;
    /**
     * Passed to the chunk and light parsers to choose how their bitsets are read from the bytes.
     */
    private final boolean bitsetBytes;
    /**
     * Defaults to nms::blockUpdate, or to a builder that always returns null when nms is null; a
     * null packet from it means drop in hiddenBlock and is skipped in answer.
     */
    private BlockPacket blockPacket;

    public Filter(Nms nms, Engine engine, boolean bitsetBytes) {
        this.nms = nms; this.engine = engine; this.bitsetBytes = bitsetBytes;
        blockPacket = nms == null ? (x, y, z, s) -> null : nms::blockUpdate;
    }

    /**
     * Replaces the builder used by hiddenBlock and answer; returns this so it can be chained after
     * the constructor.
     */
    public Filter blockPackets(BlockPacket p) { blockPacket = p; return this; }

    public Nms nms() { return nms; }

    /**
     * Depends only on the viewer; decide uses it after the chunk bookkeeping so tracking happens
     * even for unfiltered viewers.
     */
    public static boolean filters(Viewer v) { return v.masked && !v.revealAll; }

    /**
     * Also requires the engine not to be broken, so a broken engine lets everything through
     * unfiltered.
     */
    public boolean filtering(Viewer v) { return engine.broken() == null && filters(v); }

    /**
     * Negative ids never match any kind, whatever the nms ids are.
     */
    public Kind kindOf(int id) {
        return id < 0 ? null : id == nms.chunkId ? Kind.CHUNK : id == nms.lightId ? Kind.LIGHT
                : id == nms.sectionId ? Kind.SECTION : null;
    }

    /**
     * The verdict for a live packet: {@code msg} itself, {@link #DROP}, a {@link Kind} meaning
     * "rewrite these bytes before you send", or a different packet instance.
     */
    public Object decide(Viewer v, Object msg) {
        // Packet types are matched by exact class equality, so a subclass of a known packet falls
        // through to the final pass.
        Class<?> c = msg.getClass();
        // Track which chunks the client holds, filtered or not.
        if (c == nms.chunkPacket) { int[] pos = nms.chunkPacketPos(msg); v.heldChunks.add(ViewerState.key(pos[0], pos[1])); }
        // Handled before the filtering check and always returned unchanged, so unload bookkeeping
        // happens even when nothing is filtered.
        if (c == nms.forgetChunk) {
            // An unloaded chunk is no longer held and its bookkeeping goes.
            int[] p = nms.forgetPos(msg);
            v.heldChunks.remove(ViewerState.key(p[0], p[1]));
            ChunkMasks.forgotten(engine, v, p[0], p[1]);
            return msg;
        }
        // Past this point a broken engine or unfiltered viewer passes everything.
        if (engine.broken() != null || !filters(v)) return msg;
        // A Kind verdict means the packet itself is not changed here; the bytes are rewritten
        // later through rewrite.
        if (c == nms.chunkPacket) return Kind.CHUNK;
        if (c == nms.lightPacket) return Kind.LIGHT;
        if (c == nms.sectionPacket) return Kind.SECTION;
        if (c == nms.blockUpdate) {
            int[] p = nms.blockUpdatePos(msg);
            if (ChunkMasks.opens(engine, nms.blockUpdateState(msg)) && !v.state.hidden(p[0], p[1], p[2]))
                // A visible block that opens the hiding makes the chunk be resent.
                engine.resend(v.state.world(), p[0] >> 4, p[2] >> 4);
            // The resend above does not stop the update itself from passing when its block is
            // visible.
            if (!v.state.hidden(p[0], p[1], p[2])) return msg;
            // The builder rebuilds the update at the same position, so hiddenBlock only has to
            // choose the state.
            return hiddenBlock(v, p[0], p[1], p[2], nms.blockUpdateState(msg), msg, s -> blockPacket.make(p[0], p[1], p[2], s));
        }

        // Packets positioned at a hidden block are dropped.
        if (c == nms.blockEntityData) return drop(v, nms.blockEntityPos(msg), "BlockEntityData", msg);
        if (c == nms.blockEvent) return drop(v, nms.blockEventPos(msg), "BlockEvent", msg);
        if (c == nms.blockDestruction) return drop(v, nms.blockDestructionPos(msg), "BlockDestruction", msg);
        if (c == nms.levelEvent) {
            // Events without a position pass.
            int[] p = nms.levelEventPos(msg);
            return p == null ? msg : drop(v, p, "LevelEvent", msg);
        }
        // Sound positions are doubles and are floored, not truncated: x = -0.5 gives block -1,
        // where a cast alone would give 0.
        if (c == nms.sound) return drop(v, floor(nms.soundPos(msg)), "Sound", msg);
        if (c == nms.particles) return drop(v, floor(nms.particlePos(msg)), "Particles", msg);
        // Spawns are only considered when entity hiding is on.
        if (c == nms.addEntity) {
            if (!engine.hideEntities) return msg;
            int[] p = floor(nms.addEntityPos(msg));
            // The spawn passes when both the feet block and the block above are visible; if either
            // is hidden, it goes on to the suppression check.
            if (!v.state.hidden(p[0], p[1], p[2]) && !v.state.hidden(p[0], p[1] + 1, p[2])) return msg;
            // The spawn is dropped only when the engine agrees to suppress it.
            if (!engine.suppressSpawn(v, nms.addEntityId(msg))) return msg;
            engine.stats.inc("dropped.AddEntity");
            return DROP;
        }
        if (c == nms.playerInfoRemove) {
            // Dropped whole when it names any hidden player.
            for (UUID u : nms.profileIds(msg))
                if (v.hiddenPlayers.contains(u)) { engine.stats.inc("dropped.PlayerInfoRemove"); return DROP; }
            return msg;
        }
        // Each sub-packet of a bundle is decided on its own and the bundle rebuilt from the keepers.
        if (c == nms.bundlePacket) {
            // Recurses into decide for each sub-packet. A Kind verdict keeps the sub-packet's
            // bytes as they are, so chunks inside a bundle are not rewritten on this path.
            engine.stats.inc("bundlesFiltered");
            List<Object> keep = keep(nms.subPackets(msg), sub -> decide(v, sub));
            // Null means every sub-packet was kept as it was, so the original bundle instance goes
            // out.
            if (keep == null) return msg;
            if (keep.isEmpty()) return DROP;
            return nms.bundle(keep);
        }
        return msg;
    }

    /** Null when nothing changed, empty when everything is gone. A {@link Kind} keeps the sub as it is. */
    public static List<Object> keep(List<Object> subs, Function<Object, Object> decide) {
        // With subs [a, b, c] and verdicts a, DROP and c2, this returns [a, c2]. When every
        // verdict is the sub-packet itself, by reference, or a Kind, it returns null.
        List<Object> out = new ArrayList<>(subs.size());
        boolean changed = false;
        for (Object s : subs) {
            Object d = decide.apply(s);
            if (d == DROP) { changed = true; continue; }
            if (d instanceof Kind || d == s) { out.add(s); continue; }
            out.add(d); changed = true;
        }
        return changed ? out : null;
    }

    /**
     * A block update at a hidden position. {@code withState} rebuilds the packet with another
     * state; a null result from it drops the packet.
     */
    public Object hiddenBlock(Viewer v, int x, int y, int z, int state, Object msg,
                              IntFunction<Object> withState) {
        // Section index is (y - minY) >> 4, because the shift binds looser than the subtraction:
        // with minY -64, y = 0 gives section 4.
        ViewerState.Layer layer = v.state.layer();
        ViewChunk covered = layer.chunk(x >> 4, z >> 4);
        // takeCoverPending consumes the pending flag, so only the first update at that cell is
        // answered with the cover.
        if (covered != null && covered.takeCoverPending(y - layer.minY() >> 4, Cells.index(x, y, z))) {
            // A pending cover is answered with the mask or fill state.
            Object masked = withState.apply(maskOrFill(layer, x, y, z));
            engine.stats.inc("covered.masked");
            return masked == null ? DROP : masked;
        }
        // The client cells pick the state to send: the same state means pass, a negative value
        // means drop, and any other value is sent instead. The mask is computed only if they ask
        // for it.
        int out = v.cells.decide(x, y, z, state, () -> maskId(layer, x, y, z));
        if (out == state) { engine.stats.inc("clientBlocks.passed"); return msg; }
        if (out < 0) { engine.stats.inc("dropped.BlockUpdate"); return DROP; }
        Object masked = withState.apply(out);
        if (masked == null) { engine.stats.inc("dropped.BlockUpdate"); return DROP; }
        engine.stats.inc("clientBlocks.masked");
        return masked;
    }

    /** The mask state, else the world's fill state for the section, else -1. */
    int maskOrFill(ViewerState.Layer layer, int x, int y, int z) { return maskOrFill(engine, layer, x, y, z); }

    /**
     * Falls back to the world's per-section fill. A section below minY or past the fill array
     * gives -1, as does an unknown world.
     */
    public static int maskOrFill(Engine engine, ViewerState.Layer layer, int x, int y, int z) {
        int m = maskId(layer, x, y, z);
        if (m >= 0) return m;
        WorldMasks wm = engine.world(layer.world());
        int sec = y - layer.minY() >> 4;
        return wm == null || sec < 0 || sec >= wm.fill().length ? -1 : wm.fill()[sec];
    }

    /** The mask state at that position, or -1 where no chunk is known. */
    public static int maskId(ViewerState.Layer layer, int x, int y, int z) {
        // x >> 4 floors for negatives too: x = -1 lies in chunk -1, not chunk 0.
        ViewChunk vc = layer.chunk(x >> 4, z >> 4);
        return vc == null ? -1 : vc.maskId(y - layer.minY() >> 4, Cells.index(x, y, z));
    }

    /** Block packets correcting what the client was told about the answered cells. */
    public List<Object> answer(Viewer v, ClientCells.Answers a) {
        ViewerState.Layer layer = v.state.layer();
        // Answers for a world other than the viewer's current layer are ignored, as are all
        // answers while the engine is broken or the viewer is unfiltered.
        if (engine.broken() != null || !filters(v) || !a.world().equals(layer.world())) return List.of();
        List<Object> out = new ArrayList<>();
        // The callbacks let the client cells read the layer's hiding and mask, and queue
        // corrections; a builder returning null adds nothing.
        v.cells.apply(a.cells(), a.states(), new ClientCells.Client() {
            public boolean hidden(int x, int y, int z) { return layer.hidden(x, y, z); }
            public int mask(int x, int y, int z) { return Filter.maskId(layer, x, y, z); }
            public void send(int x, int y, int z, int state) {
                Object p = blockPacket.make(x, y, z, state);
                if (p != null) out.add(p);
            }
        });
        if (!out.isEmpty()) engine.stats.add("clientBlocks.corrected", out.size());
        return out;
    }

    /** Drops the packet when its position is hidden. */
    private Object drop(Viewer v, int[] p, String what, Object msg) {
        // The dropped count uses the caller's label, for example "dropped.Sound".
        if (!v.state.hidden(p[0], p[1], p[2])) return msg;
        engine.stats.inc("dropped." + what); return DROP;
    }

    static int[] floor(double[] d) { return new int[]{(int) Math.floor(d[0]), (int) Math.floor(d[1]), (int) Math.floor(d[2])}; }

    /** The world a login or respawn packet moves the viewer to; null for other packets. */
    public UUID worldOf(Viewer v, Object msg) {
        // The world is resolved in order: the engine's known dimensions, then the server world for
        // the dimension key, then the player's current world.
        Class<?> c = msg.getClass();
        if (c != nms.respawnPacket && c != nms.loginPacket) return null;
        Object key = nms.dimensionOf(msg);
        Engine.Dim d = engine.dimension(key);
        if (d != null) return d.world();
        World byKey = nms.worldByKey(key);
        if (byKey != null) return byKey.getUID();
        // Fall back to the player's current world.
        return v.player == null ? null : v.player.getWorld().getUID();
    }

    /** Bookkeeping, run for packets that pass. */
    public void passing(Viewer v, Object msg) {
        // Runs only for packets that were let through, so it must not change the verdict.
        Class<?> c = msg.getClass();
        // Reconfiguration forgets all held chunks.
        if (c == nms.startConfiguration) { v.heldChunks.clear(); ChunkMasks.reset(engine, v); return; }
        if (c != nms.respawnPacket && c != nms.loginPacket) return;
        UUID w = worldOf(v, msg);
        // A respawn into the same world keeps the held chunks and layer.
        if (w == null || w.equals(v.state.world())) return;
        // A world change resets the held chunks and the viewer's layer.
        v.heldChunks.clear();
        ChunkMasks.worldChanged(engine, v);
        // Height comes from the engine dimension, else the world masks, else Bukkit: min -64 and
        // max 320 give 384 >> 4 = 24 sections. If none is found, the layer keeps its old world
        // even though the held chunks were cleared.
        Engine.Dim d = engine.dimension(nms.dimensionOf(msg));
        if (d != null) { v.state.world(w, d.minY(), d.sections()); return; }
        WorldMasks wm = engine.world(w);
        if (wm != null) { v.state.world(w, wm.minY(), wm.sections()); return; }
        // Fall back to the Bukkit world's height range.
        World bw = Bukkit.getWorld(w);
        if (bw != null) v.state.world(w, bw.getMinHeight(), (bw.getMaxHeight() - bw.getMinHeight()) >> 4);
    }

    // ---- rules ----------------------------------------------------------------------------

    public boolean isBundle(Object msg) { return msg.getClass() == nms.bundlePacket; }

    /** Bundles and anything that is not a packet. */
    public boolean pipelineEvent(Object msg) {
        // Anything that is not an instance of the packet base class counts as a pipeline event.
        return msg.getClass() == nms.bundlePacket || !nms.packetBase.isInstance(msg);
    }

    /**
     * Only chunk packets for filtered viewers on a working engine can be held. A null world falls
     * back to the player's world.
     */
    public boolean mustHold(Viewer v, Object msg, UUID world) {
        if (engine.broken() != null || !filters(v) || msg.getClass() != nms.chunkPacket) return false;
        // Chunks of a protected world are held while the world has no record for them.
        WorldMasks wm = engine.protectedWorld(world != null ? world : playerWorld(v));
        if (wm == null) return false;
        int[] p = nms.chunkPacketPos(msg);
        // Held while the protected world has no record for that chunk position; an unprotected
        // world never holds.
        return wm.record(p[0], p[1]) == null;
    }

    public int[] chunkPos(Object msg) { return nms.chunkPacketPos(msg); }

    static UUID playerWorld(Viewer v) {
        // Without a player, the viewer's layer world stands in.
        return v.player == null ? v.state.world() : v.player.getWorld().getUID();
    }

    /** The bytes to send: the input untouched, a rewrite, or null for drop. */
    public byte[] rewrite(Viewer v, Kind kind, byte[] whole) { return rewrite(v, kind, whole, v.state.world()); }

    /**
     * A broken engine returns the bytes untouched, before anything is parsed.
     */
    public byte[] rewrite(Viewer v, Kind kind, byte[] whole, UUID world) {
        if (engine.broken() != null) return whole;
        // The given world, else the player's.
        UUID w = world != null ? world : playerWorld(v);
        try {
            // Skip the packet id.
            Bytes.Reader r = new Bytes.Reader(whole, 0);
            r.varint();
            int from = r.p;
            return switch (kind) {
                case CHUNK -> chunk(v, whole, from, w);
                case LIGHT -> light(v, whole, from, w);
                case SECTION -> section(v, whole, from, w);
            };
        } catch (RuntimeException bad) {
            // Unreadable packets pass in unprotected worlds; in protected ones they are dropped
            // and reported.
            if (engine.protectedWorld(w) == null) return whole;
            engine.stats.inc("dropped.unreadable." + kind);
            // The dump is written only when the engine reports that it logged this failure. Null
            // is returned either way, which drops the packet.
            boolean logged = engine.unreadable(v, kind.name().toLowerCase(Locale.ROOT), w,
                    kind == Kind.CHUNK ? chunkPosOf(whole) : null,
                    String.valueOf(bad.getMessage() != null ? bad.getMessage() : bad));
            if (logged)
                SelfTest.dump("unreadable-" + kind.name().toLowerCase(Locale.ROOT), whole);
            return null;
        }
    }

    /** The chunk coordinates after the packet id, or null when the packet is too short. */
    static int[] chunkPosOf(byte[] whole) {
        // Reads two signed 32-bit values after the id for the failure report; any read error gives
        // null.
        try {
            Bytes.Reader r = new Bytes.Reader(whole, 0);
            r.varint();
            return new int[]{r.s32(), r.s32()};
        } catch (RuntimeException tooShort) { return null; }
    }

    private byte[] chunk(Viewer v, byte[] b, int from, UUID world) {
        long t0 = System.nanoTime();
        WorldMasks wm = engine.protectedWorld(world);
        // Unprotected worlds pass the chunk bytes unchanged without parsing.
        if (wm == null) return b;
        ChunkPacket p = ChunkPacket.parse(b, from, bitsetBytes);
        int minY = wm.minY();
        int sections = wm.sections();
        // The section index and terrain columns are built only when the engine tables have terrain
        // data; otherwise both stay null.
        SectionIndex index = engine.tables.hasTerrain() ? p.index(sections) : null;
        Terrain.Columns cols = index == null ? null : index.columns(engine.tables);
        // The height tops are given as a supplier over sections * 16 blocks, so they are computed
        // only if the decision needs them.
        ChunkMasks.Decision d = ChunkMasks.decide(engine, v, wm, world, p.x, p.z, index, cols,
                () -> p.tops(minY, sections * 16));
        ChunkPacket.Rewrite rw = p.rewrite(d.chunk().effective(), wm.fill(), engine.tables, minY, d.ground(), index);
        // Records the floor cells the rewrite produced, so later updates can be judged against
        // what the client holds.
        ChunkMasks.written(engine, v, d, p.x, p.z,
                rw.sections.floorCells, rw.sections.floorIds, rw.sections.floors);
        engine.stats.add("bytesBefore", b.length);
        engine.stats.add("bytesAfter", rw.bytes.length);
        engine.stats.add("cellsHidden", rw.sections.cellsHidden);
        engine.stats.add("blockEntitiesRemoved", rw.blockEntitiesRemoved);
        engine.stats.add("lightArraysZeroed", rw.lightArraysZeroed);
        // Timing is filed by thread name: names containing netty, epoll or nio count as
        // network-thread samples.
        String thread = Thread.currentThread().getName().toLowerCase(Locale.ROOT);
        engine.stats.sample(thread.contains("netty") || thread.contains("epoll") || thread.contains("nio")
                ? "chunkNanosNetty" : "chunkNanosOther", System.nanoTime() - t0);
        return rw.bytes;
    }

    private byte[] light(Viewer v, byte[] b, int from, UUID world) {
        SmallPackets.LightUpdate u = SmallPackets.LightUpdate.parse(b, from, bitsetBytes);
        ViewerState.Layer layer = v.state.layer();
        // Light for a world other than the viewer's layer passes when that world is unprotected
        // and is dropped when it is protected.
        if (!world.equals(layer.world()))
            // Light for a protected world other than the viewer's layer is dropped.
            return engine.protectedWorld(world) == null ? b : null;
        ViewChunk vc = layer.chunk(u.x(), u.z());
        // Chunks the layer knows nothing about keep their light.
        if (vc == null) return b;
        // Zero the light data under the chunk's effective mask.
        byte[] out = u.zero(b, vc.effective());
        // A changed result is detected by reference, since zero returns the input array when
        // nothing was zeroed.
        if (out != b) engine.stats.inc("lightUpdatesZeroed");
        return out;
    }

    /**
     * Each entry holds the block state above its low 12 bits and the local position below them.
     * Local index k packs x = k & 15, z = (k >>> 4) & 15 and y = k >>> 8: k = 0x123 is x 3, z 2, y
     * 1.
     */
    private byte[] section(Viewer v, byte[] b, int from, UUID world) {
        SmallPackets.SectionUpdate u = SmallPackets.SectionUpdate.parse(b, from);
        // A block that opens the hiding makes the chunk be resent.
        for (long e : u.entries())
            if (ChunkMasks.opens(engine, (int) (e >>> 12))) { engine.resend(world, u.sx(), u.sz()); break; }
        ViewerState.Layer layer = v.state.layer();
        if (!world.equals(layer.world()))
            return engine.protectedWorld(world) == null ? b : null;
        ViewChunk vc = layer.chunk(u.sx(), u.sz());
        if (vc == null) return b;
        // With minY -64 the base section is -4, so sy = 0 is local section 4.
        int sec = u.sy() - (layer.minY() >> 4);
        byte[] out;
        // Without client cells and pending covers, entries that are not shown are simply trimmed.
        if (!v.cells.on() && !vc.coverPending(sec))
            out = u.trim(b, k -> !vc.shown(sec, k));
        else {
            int bx = u.sx() << 4; int by = u.sy() << 4; int bz = u.sz() << 4;
            int[] counts = new int[3];                  // passed, masked, covered
            // Returning the state keeps the entry. A pending cover is answered with mask or fill.
            // With client cells off, -1 is returned for the remaining hidden entries.
            out = u.edit(b, (k, state) -> {
                if (vc.shown(sec, k)) return state;
                if (vc.takeCoverPending(sec, k)) {
                    counts[2]++;
                    return maskOrFill(layer, bx + (k & 15), by + (k >>> 8), bz + (k >>> 4 & 15));
                }
                if (!v.cells.on()) return -1;
                int now = v.cells.decide(bx + (k & 15), by + (k >>> 8), bz + (k >>> 4 & 15), state,
                        () -> vc.maskId(sec, k));
                if (now == state) counts[0]++; else if (now >= 0) counts[1]++;
                return now;
            });
            if (counts[0] > 0) engine.stats.add("clientBlocks.passed", counts[0]);
            if (counts[1] > 0) engine.stats.add("clientBlocks.masked", counts[1]);
            if (counts[2] > 0) engine.stats.add("covered.masked", counts[2]);
        }
        // A null result drops the whole packet; any other new array is a trimmed or edited copy.
        if (out != b) engine.stats.inc(out == null ? "dropped.SectionUpdate" : "trimmed.SectionUpdate");
        return out;
    }
}
