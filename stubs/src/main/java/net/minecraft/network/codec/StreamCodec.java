/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.codec;

import java.util.function.BiConsumer;

/** An encoder and decoder of the same value type. */
public interface StreamCodec<B, T> extends StreamDecoder<B, T>, StreamEncoder<B, T> {
  /** A codec from a member writer {@code value.write(buf)} and a reading constructor. */
  static <B, T> StreamCodec<B, T> ofMember(BiConsumer<T, B> writer, StreamDecoder<B, T> reader) {
    return new StreamCodec<>() {
      @Override public T decode(B buf) { return reader.decode(buf); }
      @Override public void encode(B buf, T value) { writer.accept(value, buf); }
    };
  }
}
