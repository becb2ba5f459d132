package at.pelnolin.vystormantixray.platform;

import at.pelnolin.vystormantixray.mask.Cells;
import at.pelnolin.vystormantixray.wire.BlockTables;
import at.pelnolin.vystormantixray.wire.Bytes;
import at.pelnolin.vystormantixray.wire.ChunkPacket;
import at.pelnolin.vystormantixray.wire.LightData;
import at.pelnolin.vystormantixray.wire.SectionCodec;
import at.pelnolin.vystormantixray.wire.SmallPackets;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.bukkit.World;

/**
 * Runs a loaded chunk through the plugin's parser and rewriter and the server's
 * own serializer and reader, in both directions, without a client connection.
 *
 * <p>Checks that the plugin reads the server's chunk, light and section update
 * packets exactly, and that the server reads back what the plugin writes.
 */
public final class SelfTest {

    /**
     * A result, and whether bit sets in the chunk packet were read as bytes
     * rather than longs.
     */
    public record Result(String summary, boolean bitsetBytes) {}

    /**
     * Where a malformed chunk is written before the test gives up; nothing is
     * written when {@code null}.
     */
    public static volatile Path dumpDir;

    private SelfTest() {}

    /**
     * @param fill one per section, the state id each hidden cell of that section
     *             must become.
     */
    public static Result run(Nms nms, BlockTables t, World w, int cx, int cz, int[] fill)
            throws Exception {
        // A null form means longs are tried first and bytes only if longs fail to parse.
        return run(nms, t, w, cx, cz, fill, null);
    }

    /**
     * With {@code form} set, only that bit set serialization is accepted;
     * with {@code null}, longs are tried first and then bytes.
     */
    public static Result run(Nms nms, BlockTables t, World w, int cx, int cz, int[] fill,
                             Boolean form) throws Exception {
        long t0 = System.nanoTime();

        // The three ids must differ from each other and all exceed maxConfigurationId. Otherwise
        // one packet could be taken for another, and the run stops before touching any chunk.
        int lowest = Math.min(nms.chunkId, Math.min(nms.lightId, nms.sectionId));
        if (nms.chunkId == nms.lightId || nms.chunkId == nms.sectionId
                || nms.lightId == nms.sectionId
                // The ids must lie above every configuration packet id.
                || lowest <= nms.maxConfigurationId) {
            throw new IllegalStateException("packet ids chunk " + nms.chunkId
                    + ", light " + nms.lightId + ", section " + nms.sectionId
                    + " are not apart from the configuration packets (up to "
                    + nms.maxConfigurationId + ")");
        }

        int minY = w.getMinHeight();
        // One section per 16 blocks of height; minY -64 and max height 320 give 384 >> 4 = 24
        // sections.
        int sections = (w.getMaxHeight() - minY) >> 4;
        Object level = nms.level(w);
        Object lc = nms.chunkNow(level, cx, cz);
        if (lc == null) {
            throw new IllegalStateException("chunk " + cx + " " + cz + " is not loaded");
        }
        Class<?> sectionType = Nms.cls("net.minecraft.world.level.chunk.LevelChunkSection");
        Method getState = sectionType.getMethod("getBlockState", int.class, int.class, int.class);
        Method copy = sectionType.getMethod("copy");
        Method read = sectionType.getMethod("read", Nms.cls("net.minecraft.network.FriendlyByteBuf"));

        // The packet as this very server writes it, with a leading id byte, so that
        // a wrong field anywhere in our parsing ends up at the wrong offset and fails
        // below instead of going unnoticed.
        byte[] body = nms.encode(nms.chunkPacket(level, lc));
        // withId leaves byte 0 as zero, a one-byte varint, so parsing starts at offset 1 and
        // withoutId strips exactly that byte again.
        byte[] whole = withId(body);
        ChunkPacket p;
        boolean bitsetBytes;
        if (form != null) {
            try {
                p = ChunkPacket.parse(whole, 1, form);
                bitsetBytes = form;
            } catch (Bytes.Malformed bad) {
                // The bytes are dumped before rethrowing, so a failed parse can be inspected
                // offline.
                dump("chunk", whole);
                throw bad;
            }
        } else {
            try {
                // This is only reached when form is null. The bytes form is tried only after the
                // longs form fails, and only its failure reaches the caller.
                p = ChunkPacket.parse(whole, 1, false);
                bitsetBytes = false;
            } catch (Bytes.Malformed longs) {
                try {
                    p = ChunkPacket.parse(whole, 1, true);
                    bitsetBytes = true;
                } catch (Bytes.Malformed bad) {
                    dump("chunk", whole);
                    throw bad;
                }
            }
        }
        if (p.x != cx || p.z != cz) {
            throw new IllegalStateException("chunk position read as " + p.x + " " + p.z);
        }

        // The plugin's own view of the sections must be right before anything
        // is built on it, and the server is the authority.
        SectionCodec.Decoded d = SectionCodec.decode(p.sectionBuffer(), sections);
        // Leftover bytes mean the section count or a section's length was read wrong.
        if (d.trailing != 0) {
            throw new IllegalStateException(d.trailing + " bytes after " + sections + " sections");
        }
        int states = 0;
        for (int s = 0; s < sections; s++) {
            Object sec = nms.section(lc, s);
            int nonAir = 0, fluid = 0;
            for (int k = 0; k < 4096; k++) {
                int id = d.ids[s][k];
                // Cell index k packs x in bits 0-3, z in bits 4-7 and y in bits 8-11; k = 273 is x
                // 1, y 1, z 1.
                int truth = nms.stateId(getState.invoke(sec, k & 15, k >> 8, (k >> 4) & 15));
                if (id != truth) {
                    throw new IllegalStateException("section " + s + " cell " + k
                            + " read as id " + id);
                }
                if (!t.air(id)) nonAir++;
                if (t.fluid(id)) fluid++;
                states++;
            }
            // The non-air and fluid counts in each section header must match a recount of the
            // cells the server reports.
            if (nonAir != d.blockCount[s] || fluid != d.fluidCount[s]) {
                throw new IllegalStateException("section " + s + " counts "
                        + d.blockCount[s] + "/" + d.fluidCount[s] + ", recount "
                        + nonAir + "/" + fluid);
            }
        }

        // Nothing kept in the lowest section, everything kept in the highest, and
        // a checkerboard of kept cells in every section between.
        long[][] mask = new long[sections][];
        for (int s = 0; s < sections; s++) {
            long[] m = new long[Cells.WORDS];
            for (int k = 0; k < 4096; k++) {
                // A cell is kept when x + y + z is even, so k = 0 is kept and k = 1 hidden.
                if ((((k & 15) + (k >> 8) + ((k >> 4) & 15)) & 1) == 0) Cells.set(m, k);
            }
            // The first and last sections use the all-hidden and all-kept masks, so both extremes
            // are rewritten alongside the mixed ones.
            mask[s] = s == 0 ? Cells.NONE : (s == sections - 1 ? Cells.ALL : m);
        }
        long r0 = System.nanoTime();
        ChunkPacket.Rewrite rw = p.rewrite(mask, fill, t, minY);
        long rewriteNs = System.nanoTime() - r0;

        // The server reads the plugin's output, and every cell must land where the
        // plugin says it will be: kept cells unchanged, hidden ones as the fill.
        Object back = nms.decode(nms.chunkPacket, withoutId(rw.bytes));
        Object data = Nms.method(back.getClass(), "getChunkData", "chunkData").invoke(back);
        Object rb = data.getClass().getMethod("getReadBuffer").invoke(data);
        int wrong = 0;
        for (int s = 0; s < sections; s++) {
            Object real = nms.section(lc, s);
            Object got = copy.invoke(real); // read into a copy so the loaded section stays untouched
            // Each read advances the shared buffer, so sections must be read in order from this
            // one buffer.
            read.invoke(got, rb);
            for (int k = 0; k < 4096; k++) {
                int x = k & 15, y = k >> 8, z = (k >> 4) & 15;
                int want;
                if (Cells.bit(mask[s], k)) {
                    want = nms.stateId(getState.invoke(real, x, y, z));
                } else {
                    want = fill[s];
                }
                // Mismatches are counted across every section before failing, so the message gives
                // the total.
                if (nms.stateId(getState.invoke(got, x, y, z)) != want) wrong++;
            }
        }
        if (wrong != 0) {
            throw new IllegalStateException(wrong + " cells read back wrong by the server's section reader");
        }
        // And it consumed exactly what we wrote.
        int left = ((ByteBuf) rb).readableBytes();
        if (left != 0) throw new IllegalStateException(left + " bytes left after the server read every section");

        // Light, as the server reads it, and none left in a hidden cell.
        Object light = Nms.method(back.getClass(), "getLightData", "lightData").invoke(back);
        // The output is parsed again with the same bit set form to find where its light arrays now
        // lie.
        ChunkPacket q = ChunkPacket.parse(rw.bytes, 1, bitsetBytes);
        compareLight(light, q.light, rw.bytes);
        for (LightData.Array a : q.light.arrays) {
            // Light arrays for the sections just below and above the world have no mask and are
            // not checked.
            if (a.section() < 0 || a.section() >= sections) continue;
            for (int k = 0; k < 4096; k++) {
                if (Cells.bit(mask[a.section()], k)) continue;
                if (LightData.nibble(rw.bytes, a.offset(), k) != 0) {
                    throw new IllegalStateException("light left in a hidden cell");
                }
            }
        }

        // A light update for every section, with hidden cells zeroed by the
        // plugin, read back by the server.
        BitSet all = new BitSet();
        // The light bit set has two more bits than there are sections, one below the world and one
        // above.
        all.set(0, sections + 2);
        byte[] lu = withId(nms.encode(nms.lightUpdate(level, cx, cz, all, all)));
        SmallPackets.LightUpdate u = SmallPackets.LightUpdate.parse(lu, 1, bitsetBytes);
        if (u.x() != cx || u.z() != cz) {
            throw new IllegalStateException("light update position read as " + u.x() + " " + u.z());
        }
        byte[] luz = u.zero(lu, mask);
        Object luBack = nms.decode(nms.lightPacket, withoutId(luz));
        compareLight(Nms.method(luBack.getClass(), "getLightData", "lightData").invoke(luBack),
                SmallPackets.LightUpdate.parse(luz, 1, bitsetBytes).light(), luz);

        // One section of this chunk, the middle one.
        int sec = sections / 2;
        int sy = (minY >> 4) + sec;
        // These cells cover both corners and points along each axis: 17 is x 1, z 1, y 0; 4095 is
        // x 15, y 15, z 15.
        int[] cells = {0, 1, 17, 273, 4095};
        byte[] su = withId(nms.encode(nms.sectionUpdate(lc, cx, sy, cz, sec, cells)));
        SmallPackets.SectionUpdate s = SmallPackets.SectionUpdate.parse(su, 1);
        if (s.sx() != cx || s.sy() != sy || s.sz() != cz || s.entries().length != cells.length) {
            throw new IllegalStateException("section update read as " + s);
        }
        for (int i = 0; i < cells.length; i++) {
            boolean found = false;
            for (long e : s.entries()) {
                // A cell is found by its index alone, so the packet's entry order does not matter.
                if (SmallPackets.SectionUpdate.cell(e) == cells[i]) found = true;
            }
            if (!found) throw new IllegalStateException("section update cell " + cells[i] + " not found");
        }
        // Two of the five cells trimmed; the server must read the other three.
        byte[] trimmed = s.trim(su, cell -> cell == 17 || cell == 4095);
        Object suBack = nms.decode(nms.sectionPacket, withoutId(trimmed));
        int[] n = {0};
        Method run = suBack.getClass().getMethod("runUpdates", BiConsumer.class);
        // The counter is held in an array so the lambda can change it.
        run.invoke(suBack, (BiConsumer<Object, Object>) (pos, state) -> n[0]++);
        if (n[0] != 3) {
            throw new IllegalStateException("the server read " + n[0] + " entries of a trimmed section update, expected 3");
        }

        return new Result(String.format(Locale.ROOT,
                "PASS chunk %d %d: %d states, %d sections, %d block entities, bitsets as %s;"
                        + " rewrite %.3f ms, %d -> %d bytes; light and section updates;"
                        + " packet ids %d/%d/%d; %.0f ms in all",
                cx, cz, states, sections, p.blockEntities.size(),
                bitsetBytes ? "bytes" : "longs", rewriteNs / 1e6,
                whole.length, rw.bytes.length,
                nms.chunkId, nms.lightId, nms.sectionId,
                (System.nanoTime() - t0) / 1e6), bitsetBytes);
    }

    /** The server's light arrays, against what the parse says it sent. */
    static void compareLight(Object serverLight, LightData mine, byte[] bytes) throws Exception {
        List<byte[]> sky = (List<byte[]>) Nms.method(serverLight.getClass(), "getSkyUpdates", "skyUpdates").invoke(serverLight);
        List<byte[]> block = (List<byte[]>) Nms.method(serverLight.getClass(), "getBlockUpdates", "blockUpdates").invoke(serverLight);
        int si = 0, bi = 0;
        for (LightData.Array a : mine.arrays) {
            // Arrays are paired in order, sky and block separately. If the plugin finds more
            // arrays than the server, get throws.
            byte[] server = a.sky() ? sky.get(si++) : block.get(bi++);
            // Each array holds 2048 bytes, one nibble for each of the 4096 cells.
            for (int i = 0; i < 2048; i++) {
                if (server[i] != bytes[a.offset() + i]) {
                    throw new IllegalStateException("light array of section " + a.section()
                            + " differs at byte " + i);
                }
            }
        }
        // This catches the opposite case, where the server holds arrays the plugin did not find.
        if (si != sky.size() || bi != block.size()) {
            throw new IllegalStateException("light arrays: server " + sky.size() + "/"
                    + block.size() + ", plugin " + si + "/" + bi);
        }
    }

    static void dump(String what, byte[] bytes) {
        // The volatile field is read once, so the null test and the write use the same directory.
        Path dir = dumpDir;
        if (dir == null) return;
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve("selftest-" + what + ".bin"), bytes);
        } catch (IOException ignored) {
            // A failed dump is ignored; the caller goes on either way.
        }
    }

    static byte[] withId(byte[] body) {
        byte[] out = new byte[body.length + 1];
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    static byte[] withoutId(byte[] whole) {
        Bytes.Reader r = new Bytes.Reader(whole, 0);
        // The id varint is skipped whatever its length.
        r.varint();
        return Arrays.copyOfRange(whole, r.p, whole.length);
    }
}
