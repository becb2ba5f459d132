/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A chunk packet's block part: one heightmap (type 4, motion blocking), the sections as
 * {@code LevelChunkSection.write} lays them out, and the block entities (u8 xz, s16 y, varint type, NBT root).
 */
public class ClientboundLevelChunkPacketData {
  /** A block entity as sent: local x and z, absolute y, type and its NBT root. */
  public record BlockEntityInfo(int packedXZ, int y, int type, byte[] tag) {}

  private final long[] heightmap;
  private final byte[] buffer;
  private final List<BlockEntityInfo> blockEntities;

  public ClientboundLevelChunkPacketData(LevelChunk chunk) {
    int sections = chunk.getSectionsCount(), height = sections * 16;
    int bits = 32 - Integer.numberOfLeadingZeros(height), perLong = 64 / bits;
    heightmap = new long[(256 + perLong - 1) / perLong];
    for (int i = 0; i < 256; i++) {
      int top = 0;
      for (int y = height - 1; y >= 0 && top == 0; y--)
        if (!chunk.getSection(y >> 4).getBlockState(i & 15, y & 15, i >> 4).isAir()) top = y + 1;
      heightmap[i / perLong] |= (long) top << (i % perLong * bits);
    }
    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
    for (int s = 0; s < sections; s++) chunk.getSection(s).write(buf);
    buffer = new byte[buf.readableBytes()];
    buf.readBytes(buffer);
    blockEntities = new ArrayList<>();
    synchronized (chunk.getBlockEntities()) {
      for (BlockEntity be : chunk.getBlockEntities().values()) {
        BlockPos p = be.getBlockPos();
        blockEntities.add(new BlockEntityInfo((p.getX() & 15) << 4 | p.getZ() & 15, p.getY(), be.typeId(), be.updateTag()));
      }
    }
  }

  public ClientboundLevelChunkPacketData(FriendlyByteBuf buf) {
    int maps = buf.readVarInt();
    long[] map = new long[0];
    for (int m = 0; m < maps; m++) {
      buf.readVarInt();
      map = new long[buf.readVarInt()];
      for (int i = 0; i < map.length; i++) map[i] = buf.readLong();
    }
    heightmap = map;
    buffer = buf.readByteArray();
    int n = buf.readVarInt();
    blockEntities = new ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      int xz = buf.readUnsignedByte(), y = buf.readShort(), type = buf.readVarInt();
      int start = buf.readerIndex();
      skipTag(buf, buf.readByte());
      byte[] tag = new byte[buf.readerIndex() - start];
      buf.getBytes(start, tag);
      blockEntities.add(new BlockEntityInfo(xz, y, type, tag));
    }
  }

  public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(1).writeVarInt(4).writeVarInt(heightmap.length);
    for (long l : heightmap) buf.writeLong(l);
    buf.writeByteArray(buffer);
    buf.writeVarInt(blockEntities.size());
    for (BlockEntityInfo be : blockEntities) {
      buf.writeByte(be.packedXZ()).writeShort(be.y());
      buf.writeVarInt(be.type()).writeBytes(be.tag());
    }
  }

  /** A buffer over exactly the section bytes. */
  public FriendlyByteBuf getReadBuffer() { return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer)); }

  public List<BlockEntityInfo> getBlockEntitiesData() { return blockEntities; }

  /** Skips the payload of one NBT tag of the given type (network form: the root has no name). */
  public static void skipTag(io.netty.buffer.ByteBuf buf, int type) {
    switch (type) {
      case 0 -> { }
      case 1 -> buf.skipBytes(1);
      case 2 -> buf.skipBytes(2);
      case 3, 5 -> buf.skipBytes(4);
      case 4, 6 -> buf.skipBytes(8);
      case 7 -> buf.skipBytes(buf.readInt());
      case 8 -> buf.skipBytes(buf.readUnsignedShort());
      case 9 -> {
        int inner = buf.readByte(), n = buf.readInt();
        for (int i = 0; i < n; i++) skipTag(buf, inner);
      }
      case 10 -> {
        for (int t = buf.readByte(); t != 0; t = buf.readByte()) {
          buf.skipBytes(buf.readUnsignedShort());
          skipTag(buf, t);
        }
      }
      case 11 -> buf.skipBytes(4 * buf.readInt());
      case 12 -> buf.skipBytes(8 * buf.readInt());
      default -> throw new IllegalStateException("NBT tag type " + type);
    }
  }
}
