/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** The client goes back to the configuration phase. Empty body. */
public final class ClientboundStartConfigurationPacket implements Packet {
  public static final ClientboundStartConfigurationPacket INSTANCE = new ClientboundStartConfigurationPacket();
  public static final StreamCodec<FriendlyByteBuf, ClientboundStartConfigurationPacket> STREAM_CODEC = StreamCodec.ofMember((p, buf) -> { }, buf -> INSTANCE);

  private ClientboundStartConfigurationPacket() {}

  @Override public void write(FriendlyByteBuf buf) {}
}
