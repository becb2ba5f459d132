/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** Block breaking progress. Body: varint breaker id, s64 position, u8 progress. */
public record ClientboundBlockDestructionPacket(int id, BlockPos getPos, int progress) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundBlockDestructionPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundBlockDestructionPacket::write, buf -> new ClientboundBlockDestructionPacket(buf.readVarInt(), BlockPos.of(buf.readLong()), buf.readUnsignedByte()));

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(id);
    buf.writeLong(getPos.asLong()).writeByte(progress);
  }
}
