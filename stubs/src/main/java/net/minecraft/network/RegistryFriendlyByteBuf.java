/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A friendly buffer that also carries the registries; reads and writes go to the wrapped buffer. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
  private final RegistryAccess registryAccess;

  public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
    super(source);
    this.registryAccess = registryAccess;
  }

  public RegistryAccess registryAccess() { return registryAccess; }
}
