/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.codec;

/** Reads one value from a buffer. */
public interface StreamDecoder<B, T> {
  T decode(B buf);
}
