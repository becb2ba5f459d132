/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * A chunk's light: four bit sets (sky, block, empty sky, empty block; bit = section index + 1, from the
 * section below the world to the one above it), each as varint n + n longs, then the sky arrays and the
 * block arrays in bit order, each as a varint count and per array varint 2048 + the bytes.
 */
public class ClientboundLightUpdatePacketData {
  private final BitSet skyYMask = new BitSet(), blockYMask = new BitSet(), emptySkyYMask = new BitSet(), emptyBlockYMask = new BitSet();
  private final List<byte[]> skyUpdates = new ArrayList<>(), blockUpdates = new ArrayList<>();

  /** The light of the sections whose bits are set in the masks; a null mask means every section. */
  public ClientboundLightUpdatePacketData(ChunkPos pos, LevelLightEngine engine, BitSet sky, BitSet block) {
    int bits = (MinecraftServer.levelOf(engine).height() >> 4) + 2;
    for (int i = 0; i < bits; i++) {
      if (sky == null || sky.get(i)) add(engine.sky(pos.x(), i - 1, pos.z()), i, skyYMask, emptySkyYMask, skyUpdates);
      if (block == null || block.get(i)) add(engine.block(pos.x(), i - 1, pos.z()), i, blockYMask, emptyBlockYMask, blockUpdates);
    }
  }

  private static void add(byte[] light, int bit, BitSet mask, BitSet empty, List<byte[]> arrays) {
    if (light == null) empty.set(bit);
    else {
      mask.set(bit);
      arrays.add(light.clone());
    }
  }

  public ClientboundLightUpdatePacketData(FriendlyByteBuf buf) {
    for (BitSet b : List.of(skyYMask, blockYMask, emptySkyYMask, emptyBlockYMask)) {
      long[] longs = new long[buf.readVarInt()];
      for (int i = 0; i < longs.length; i++) longs[i] = buf.readLong();
      b.or(BitSet.valueOf(longs));
    }
    for (List<byte[]> arrays : List.of(skyUpdates, blockUpdates)) {
      int n = buf.readVarInt();
      for (int i = 0; i < n; i++) {
        byte[] a = buf.readByteArray();
        if (a.length != 2048) throw new IllegalStateException("light array of " + a.length + " bytes");
        arrays.add(a);
      }
    }
  }

  public void write(FriendlyByteBuf buf) {
    for (BitSet b : List.of(skyYMask, blockYMask, emptySkyYMask, emptyBlockYMask)) {
      long[] longs = b.toLongArray();
      buf.writeVarInt(longs.length);
      for (long l : longs) buf.writeLong(l);
    }
    for (List<byte[]> arrays : List.of(skyUpdates, blockUpdates)) {
      buf.writeVarInt(arrays.size());
      for (byte[] a : arrays) buf.writeByteArray(a);
    }
  }

  public BitSet getSkyYMask() { return skyYMask; }
  public BitSet getBlockYMask() { return blockYMask; }
  public BitSet getEmptySkyYMask() { return emptySkyYMask; }
  public BitSet getEmptyBlockYMask() { return emptyBlockYMask; }
  public List<byte[]> getSkyUpdates() { return skyUpdates; }
  public List<byte[]> getBlockUpdates() { return blockUpdates; }
}
