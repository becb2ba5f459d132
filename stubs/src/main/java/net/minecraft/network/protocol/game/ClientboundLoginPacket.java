/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** The player joins the play phase. Body: varint entity id, the spawn info. */
public record ClientboundLoginPacket(int playerId, CommonPlayerSpawnInfo commonPlayerSpawnInfo) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundLoginPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundLoginPacket::write, buf -> new ClientboundLoginPacket(buf.readVarInt(), CommonPlayerSpawnInfo.read(buf)));

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(playerId);
    commonPlayerSpawnInfo.write(buf);
  }
}
