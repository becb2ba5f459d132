/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** The player moves to another level. Body: the spawn info. */
public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundRespawnPacket> STREAM_CODEC = StreamCodec.ofMember(
      ClientboundRespawnPacket::write, buf -> new ClientboundRespawnPacket(CommonPlayerSpawnInfo.read(buf)));

  @Override public void write(FriendlyByteBuf buf) { commonPlayerSpawnInfo.write(buf); }
}
