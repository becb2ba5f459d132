/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.codec;

/** Writes one value into a buffer. */
public interface StreamEncoder<B, T> {
  void encode(B buf, T value);
}
