/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

/** A packet; every packet class has a public static STREAM_CODEC that writes and reads its body. */
public interface Packet {
  void write(FriendlyByteBuf buf);
}
