/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A friendly buffer built with the registries (unused by the stand-in's codecs); reads and writes go to the wrapped buffer. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
  public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); }
}
