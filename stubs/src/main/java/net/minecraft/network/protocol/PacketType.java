/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol;

/** A packet type: its id (e.g. {@code minecraft:light_update}), class and body codec. */
public record PacketType<T extends Packet>(String id, Class<T> type, net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.FriendlyByteBuf, T> codec) {
  public static <T extends Packet> PacketType<T> of(String path, Class<T> type, net.minecraft.network.codec.StreamCodec<? super net.minecraft.network.FriendlyByteBuf, T> codec) {
    return new PacketType<>("minecraft:" + path, type, codec);
  }

  @Override public String toString() { return id; }
}
