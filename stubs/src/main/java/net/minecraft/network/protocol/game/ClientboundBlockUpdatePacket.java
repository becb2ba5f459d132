/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** One block. Body: s64 position, varint state id. */
public record ClientboundBlockUpdatePacket(BlockPos getPos, BlockState getBlockState) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundBlockUpdatePacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundBlockUpdatePacket::write, buf -> new ClientboundBlockUpdatePacket(BlockPos.of(buf.readLong()), Block.stateById(buf.readVarInt())));

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeLong(getPos.asLong());
    buf.writeVarInt(Block.getId(getBlockState));
  }
}
