/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;

/** Game packets the client handles together. */
public class ClientboundBundlePacket extends BundlePacket {
  public ClientboundBundlePacket(Iterable<Packet> packets) { super(packets); }
}
