/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import Vystorm.vystorm_core.packet.view.ChunkEdit;
import Vystorm.vystorm_core.packet.view.SectionEdit;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The body of one chunk packet opened for editing: sections are decoded when first asked for, and
 * {@link #encode} writes the edited ones back (re-encoded) while everything else is copied. Block
 * entities whose block a layer replaced are left out.
 */
final class ChunkBody implements ChunkEdit {
  /** Biome containers: 64 entries, indirect up to 3 bits. */
  private static final int BIOMES = 64, BIOME_INDIRECT = 3, BLOCK_INDIRECT = 8;

  private final byte[] b;
  private final UUID world;
  private final int minY, cx, cz, lenPos, secEnd;
  private final long[][] heightmaps;
  private final int[] secOff;
  private final Sec[] secs;

  /** Parses the body of a chunk packet of a world with the given height. */
  ChunkBody(byte[] body, UUID world, int minY, int sections) {
    this.b = body;
    this.world = world;
    this.minY = minY;
    ByteBuf r = Unpooled.wrappedBuffer(body);
    cx = r.readInt();
    cz = r.readInt();
    heightmaps = new long[varint(r)][];
    for (int i = 0; i < heightmaps.length; i++) {
      varint(r);
      heightmaps[i] = new long[varint(r)];
      for (int j = 0; j < heightmaps[i].length; j++) heightmaps[i][j] = r.readLong();
    }
    lenPos = r.readerIndex();
    secEnd = varint(r) + r.readerIndex();
    secOff = new int[sections + 1];
    secs = new Sec[sections];
    for (int s = 0; s < sections; s++) {
      secOff[s] = r.readerIndex();
      r.skipBytes(4);
      container(r, 4096, BLOCK_INDIRECT, null);
      container(r, BIOMES, BIOME_INDIRECT, null);
    }
    secOff[sections] = r.readerIndex();
    if (r.readerIndex() != secEnd) throw new IllegalStateException("chunk sections end at " + r.readerIndex() + ", not " + secEnd);
  }

  @Override public UUID world() { return world; }
  @Override public int chunkX() { return cx; }
  @Override public int chunkZ() { return cz; }
  @Override public int minY() { return minY; }
  @Override public int sections() { return secs.length; }

  @Override
  public SectionEdit section(int i) {
    if (secs[i] == null) secs[i] = new Sec(i);
    return secs[i];
  }

  @Override
  public int[] heightmapTops() {
    int[] tops = new int[256];
    Arrays.fill(tops, minY);
    int bits = 32 - Integer.numberOfLeadingZeros(secs.length * 16), per = 64 / bits;
    long mask = (1L << bits) - 1;
    for (long[] map : heightmaps) {
      for (int i = 0; i < 256 && i / per < map.length; i++) {
        tops[i] = Math.max(tops[i], minY + (int) (map[i / per] >>> (i % per) * bits & mask));
      }
    }
    return tops;
  }

  /** Whether a layer changed any cell. */
  boolean edited() {
    for (Sec s : secs) if (s != null && s.changed()) return true;
    return false;
  }

  /** The body with the edited sections re-encoded and the block entities of replaced cells left out. */
  byte[] encode() {
    ByteBuf out = Unpooled.buffer(b.length);
    out.writeBytes(b, 0, lenPos);
    ByteBuf data = Unpooled.buffer(secEnd - lenPos);
    for (int s = 0; s < secs.length; s++) {
      if (secs[s] == null || !secs[s].changed()) {
        data.writeBytes(b, secOff[s], secOff[s + 1] - secOff[s]);
      } else {
        secs[s].write(data);
      }
    }
    writeVarint(out, data.readableBytes());
    out.writeBytes(data);
    ByteBuf r = Unpooled.wrappedBuffer(b);
    r.readerIndex(secEnd);
    int n = varint(r);
    ByteBuf kept = Unpooled.buffer();
    int count = 0;
    for (int i = 0; i < n; i++) {
      int from = r.readerIndex(), xz = r.readUnsignedByte(), y = r.readShort();
      varint(r);
      ClientboundLevelChunkPacketData.skipTag(r, r.readByte());
      int s = (y - minY) >> 4;
      Sec sec = s >= 0 && s < secs.length ? secs[s] : null;
      int k = (y & 15) << 8 | (xz & 15) << 4 | xz >> 4;
      if (sec == null || !sec.changed(k)) {
        kept.writeBytes(b, from, r.readerIndex() - from);
        count++;
      }
    }
    writeVarint(out, count);
    out.writeBytes(kept);
    out.writeBytes(b, r.readerIndex(), b.length - r.readerIndex());
    byte[] res = new byte[out.readableBytes()];
    out.readBytes(res);
    return res;
  }

  /** One section: the real ids decoded once, and a copy once a layer writes. */
  private final class Sec implements SectionEdit {
    private final int i;
    private int[] real, cur;
    private int single = -1;

    Sec(int i) {
      this.i = i;
      ByteBuf r = Unpooled.wrappedBuffer(b, secOff[i] + 4, secOff[i + 1] - secOff[i] - 4);
      if (r.getByte(r.readerIndex()) == 0) {
        r.skipBytes(1);
        single = varint(r);
      } else {
        real = new int[4096];
        container(r, 4096, BLOCK_INDIRECT, real);
      }
    }

    private int[] real() {
      if (real == null) {
        real = new int[4096];
        Arrays.fill(real, single);
      }
      return real;
    }

    @Override
    public int uniform() {
      if (real == null) return single;
      for (int v : real) if (v != real[0]) return -1;
      return real[0];
    }

    @Override public void copyRealTo(int[] dst) { System.arraycopy(real(), 0, dst, 0, 4096); }

    private int[] cur() {
      if (cur == null) cur = real().clone();
      return cur;
    }

    @Override
    public void fill(long[] cells, int id) {
      int[] c = cur();
      for (int w = 0; w < 64; w++) {
        for (long bits = cells[w]; bits != 0; bits &= bits - 1) c[w << 6 | Long.numberOfTrailingZeros(bits)] = id;
      }
    }

    @Override public void set(int k, int id) { cur()[k] = id; }

    boolean changed() { return cur != null && !Arrays.equals(cur, real); }

    boolean changed(int k) { return cur != null && cur[k] != real[k]; }

    /** Counts, the block container (one value, palette or direct) and the original biomes. */
    void write(ByteBuf out) {
      int blocks = 0, fluids = 0;
      Map<Integer, Integer> palette = new LinkedHashMap<>();
      for (int id : cur) {
        BlockState s = Block.stateById(id);
        if (s != null && !s.isAir()) blocks++;
        if (s != null && !s.getFluidState().isEmpty()) fluids++;
        palette.putIfAbsent(id, palette.size());
      }
      out.writeShort(blocks).writeShort(fluids);
      if (palette.size() == 1) {
        out.writeByte(0);
        writeVarint(out, cur[0]);
      } else {
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        boolean direct = bits > BLOCK_INDIRECT;
        if (direct) bits = 32 - Integer.numberOfLeadingZeros(Block.BLOCK_STATE_REGISTRY.size() - 1);
        out.writeByte(bits);
        if (!direct) {
          writeVarint(out, palette.size());
          for (int id : palette.keySet()) writeVarint(out, id);
        }
        int per = 64 / bits;
        for (int w = 0; w < (4096 + per - 1) / per; w++) {
          long l = 0;
          for (int j = 0; j < per && w * per + j < 4096; j++) {
            int id = cur[w * per + j];
            l |= (long) (direct ? id : palette.get(id)) << j * bits;
          }
          out.writeLong(l);
        }
      }
      ByteBuf r = Unpooled.wrappedBuffer(b, secOff[i] + 4, secOff[i + 1] - secOff[i] - 4);
      container(r, 4096, BLOCK_INDIRECT, null);
      out.writeBytes(r);
    }
  }

  /** Reads (into ids, when given) or skips one paletted container. */
  private static void container(ByteBuf r, int entries, int maxIndirect, int[] ids) {
    int bits = r.readUnsignedByte();
    if (bits == 0) {
      int v = varint(r);
      if (ids != null) Arrays.fill(ids, v);
      return;
    }
    int[] palette = null;
    if (bits <= maxIndirect) {
      palette = new int[varint(r)];
      for (int j = 0; j < palette.length; j++) palette[j] = varint(r);
    }
    int per = 64 / bits, longs = (entries + per - 1) / per;
    if (ids == null) {
      r.skipBytes(longs * 8);
      return;
    }
    long mask = (1L << bits) - 1;
    for (int w = 0; w < longs; w++) {
      long l = r.readLong();
      for (int j = 0; j < per && w * per + j < entries; j++) {
        int v = (int) (l >>> j * bits & mask);
        ids[w * per + j] = palette == null ? v : palette[v];
      }
    }
  }

  static int varint(ByteBuf r) {
    int v = 0;
    for (int i = 0; i < 5; i++) {
      byte x = r.readByte();
      v |= (x & 0x7F) << 7 * i;
      if (x >= 0) return v;
    }
    throw new IllegalStateException("varint too long");
  }

  static void writeVarint(ByteBuf out, int v) {
    while ((v & ~0x7F) != 0) {
      out.writeByte(v & 0x7F | 0x80);
      v >>>= 7;
    }
    out.writeByte(v);
  }
}
