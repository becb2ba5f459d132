/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's data. Body: s64 position, varint type, the NBT root (to the end). */
public record ClientboundBlockEntityDataPacket(BlockPos getPos, int getType, byte[] getTag) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundBlockEntityDataPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundBlockEntityDataPacket::write, buf -> {
        BlockPos pos = BlockPos.of(buf.readLong());
        int type = buf.readVarInt();
        byte[] tag = new byte[buf.readableBytes()];
        buf.readBytes(tag);
        return new ClientboundBlockEntityDataPacket(pos, type, tag);
      });

  public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
    return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.typeId(), be.updateTag());
  }

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeLong(getPos.asLong());
    buf.writeVarInt(getType).writeBytes(getTag);
  }
}
