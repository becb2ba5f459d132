/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;

/** Packets the client handles together; split into its parts by the channel's unbundler, never encoded itself. */
public abstract class BundlePacket implements Packet {
  private final List<Packet> packets;

  protected BundlePacket(Iterable<? extends Packet> packets) {
    this.packets = new java.util.ArrayList<>();
    for (Packet p : packets) this.packets.add(p);
  }

  public Iterable<Packet> subPackets() { return packets; }

  @Override public void write(FriendlyByteBuf buf) { throw new UnsupportedOperationException("a bundle is sent as its parts"); }
}
