/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/** The client drops a chunk. Body: s32 x, s32 z. */
public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundForgetLevelChunkPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundForgetLevelChunkPacket::write, buf -> new ClientboundForgetLevelChunkPacket(new ChunkPos(buf.readInt(), buf.readInt())));

  @Override public void write(FriendlyByteBuf buf) { buf.writeInt(pos.x()).writeInt(pos.z()); }
}
