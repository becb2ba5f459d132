/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** A sound at a point. Body: string sound, f64 x, y, z, f32 volume, f32 pitch. */
public record ClientboundSoundPacket(String sound, double getX, double getY, double getZ, float volume, float pitch) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundSoundPacket> STREAM_CODEC = StreamCodec.ofMember(ClientboundSoundPacket::write,
      buf -> new ClientboundSoundPacket(buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat()));

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeUtf(sound);
    buf.writeDouble(getX).writeDouble(getY).writeDouble(getZ).writeFloat(volume).writeFloat(pitch);
  }
}
