/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** A block action (e.g. a chest lid). Body: s64 position, u8 action, u8 parameter. */
public record ClientboundBlockEventPacket(BlockPos getPos, int action, int param) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundBlockEventPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundBlockEventPacket::write, buf -> new ClientboundBlockEventPacket(BlockPos.of(buf.readLong()), buf.readUnsignedByte(), buf.readUnsignedByte()));

  @Override public void write(FriendlyByteBuf buf) { buf.writeLong(getPos.asLong()).writeByte(action).writeByte(param); }
}
