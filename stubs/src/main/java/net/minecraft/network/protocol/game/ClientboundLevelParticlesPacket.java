/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** Particles at a point. Body: string particle, f64 x, y, z, s32 count. */
public record ClientboundLevelParticlesPacket(String particle, double getX, double getY, double getZ, int count) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundLevelParticlesPacket> STREAM_CODEC = StreamCodec.ofMember(ClientboundLevelParticlesPacket::write,
      buf -> new ClientboundLevelParticlesPacket(buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt()));

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeUtf(particle);
    buf.writeDouble(getX).writeDouble(getY).writeDouble(getZ).writeInt(count);
  }
}
