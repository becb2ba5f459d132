/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 16x16x16 block states (cell k = y<<8 | z<<4 | x) with their non-air and fluid counts, and their wire form:
 * s16 block count, s16 fluid count, the block container, the biome container (always the single biome 0).
 */
public class LevelChunkSection {
  /** Block cells, and biome cells (4x4x4) of a section. */
  static final int CELLS = 4096, BIOMES = 64;
  /** Largest bit count written with a palette, for blocks and biomes. */
  static final int BLOCK_INDIRECT = 8, BIOME_INDIRECT = 3;
  private final short[] ids;
  private int nonAir, fluid;

  public LevelChunkSection() { this(new short[CELLS]); }

  private LevelChunkSection(short[] ids) {
    this.ids = ids;
    recount();
  }

  public BlockState getBlockState(int x, int y, int z) { return Block.stateById(ids[y << 8 | z << 4 | x]); }

  /** Sets a cell and returns the state it held. */
  public BlockState setBlockState(int x, int y, int z, BlockState state) {
    int k = y << 8 | z << 4 | x;
    BlockState old = Block.stateById(ids[k]);
    if (!old.isAir()) nonAir--;
    if (!old.getFluidState().isEmpty()) fluid--;
    ids[k] = (short) Block.getId(state);
    if (!state.isAir()) nonAir++;
    if (!state.getFluidState().isEmpty()) fluid++;
    return old;
  }

  /** The state id of cell k. */
  public int idAt(int k) { return ids[k]; }

  public boolean hasOnlyAir() { return nonAir == 0; }

  public LevelChunkSection copy() { return new LevelChunkSection(ids.clone()); }

  private void recount() {
    nonAir = fluid = 0;
    for (short id : ids) {
      BlockState s = Block.stateById(id);
      if (!s.isAir()) nonAir++;
      if (!s.getFluidState().isEmpty()) fluid++;
    }
  }

  /** Writes the section as a server does: single value, palette of 4..8 bits, or direct ids. */
  public void write(FriendlyByteBuf buf) {
    buf.writeShort(nonAir);
    buf.writeShort(fluid);
    List<Integer> palette = new ArrayList<>();
    int[] index = new int[Block.BLOCK_STATE_REGISTRY.size()];
    java.util.Arrays.fill(index, -1);
    for (short id : ids) {
      if (index[id] < 0) {
        index[id] = palette.size();
        palette.add((int) id);
      }
    }
    if (palette.size() == 1) {
      buf.writeByte(0);
      buf.writeVarInt(palette.get(0));
    } else {
      int bits = Math.max(4, bitLength(palette.size() - 1));
      long[] values = new long[CELLS];
      if (bits <= BLOCK_INDIRECT) {
        buf.writeByte(bits);
        buf.writeVarInt(palette.size());
        for (int id : palette) buf.writeVarInt(id);
        for (int k = 0; k < CELLS; k++) values[k] = index[ids[k]];
      } else {
        bits = bitLength(Block.BLOCK_STATE_REGISTRY.size() - 1);
        buf.writeByte(bits);
        for (int k = 0; k < CELLS; k++) values[k] = ids[k];
      }
      int perLong = 64 / bits;
      for (int i = 0; i < CELLS; i += perLong) {
        long word = 0;
        for (int j = 0; j < perLong && i + j < CELLS; j++) word |= values[i + j] << (j * bits);
        buf.writeLong(word);
      }
    }
    buf.writeByte(0);
    buf.writeVarInt(0);
  }

  /** Reads a section written in the wire form into this one, advancing the buffer. */
  public void read(FriendlyByteBuf buf) {
    buf.readShort();
    buf.readShort();
    int[] cells = readContainer(buf, CELLS, BLOCK_INDIRECT);
    for (int k = 0; k < CELLS; k++) {
      if (Block.stateById(cells[k]) == null) throw new IllegalStateException("unknown block state id " + cells[k]);
      ids[k] = (short) cells[k];
    }
    readContainer(buf, BIOMES, BIOME_INDIRECT);
    recount();
  }

  /** One paletted container of {@code entries} values: single (bits 0), indirect up to {@code indirect} bits, else direct. */
  private static int[] readContainer(FriendlyByteBuf buf, int entries, int indirect) {
    int bits = buf.readUnsignedByte();
    int[] out = new int[entries];
    if (bits == 0) {
      java.util.Arrays.fill(out, buf.readVarInt());
      return out;
    }
    if (bits > 32) throw new IllegalStateException("container of " + bits + " bits");
    int[] palette = null;
    if (bits <= indirect) {
      int n = buf.readVarInt();
      if (n < 1 || n > entries) throw new IllegalStateException("palette of " + n);
      palette = new int[n];
      for (int i = 0; i < n; i++) palette[i] = buf.readVarInt();
    }
    int perLong = 64 / bits;
    long mask = (1L << bits) - 1;
    for (int i = 0; i < entries; i += perLong) {
      long word = buf.readLong();
      for (int j = 0; j < perLong && i + j < entries; j++) {
        int v = (int) (word >>> (j * bits) & mask);
        if (palette != null && v >= palette.length) throw new IllegalStateException("palette index " + v);
        out[i + j] = palette != null ? palette[v] : v;
      }
    }
    return out;
  }

  private static int bitLength(int n) { return 32 - Integer.numberOfLeadingZeros(n); }
}
