/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** A level event (sound or effect) at a block, or heard everywhere. Body: s32 type, s64 position, s32 data, bool global. */
public record ClientboundLevelEventPacket(int type, BlockPos getPos, int data, boolean isGlobalEvent) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundLevelEventPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundLevelEventPacket::write, buf -> new ClientboundLevelEventPacket(buf.readInt(), BlockPos.of(buf.readLong()), buf.readInt(), buf.readBoolean()));

  @Override public void write(FriendlyByteBuf buf) { buf.writeInt(type).writeLong(getPos.asLong()).writeInt(data).writeBoolean(isGlobalEvent); }
}
