/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

/** A protocol's packet ids. */
public interface ProtocolInfo {
  /** What a protocol lists: each packet type with its id. */
  interface Details {
    void listPackets(PacketVisitor visitor);

    /** Called once per packet type. */
    interface PacketVisitor {
      void accept(PacketType<?> type, int id);
    }
  }

  interface DetailsProvider {
    Details details();
  }

  /** A protocol template: the types in id order (id = index), clientbound only. */
  final class Template implements DetailsProvider, Details {
    private final List<PacketType<?>> types;
    private final Map<Class<?>, Integer> byClass = new HashMap<>();

    public Template(List<PacketType<?>> types) {
      this.types = types;
      for (int i = 0; i < types.size(); i++) if (types.get(i).type() != null) byClass.put(types.get(i).type(), i);
    }

    @Override public Details details() { return this; }

    @Override public void listPackets(PacketVisitor visitor) {
      for (int i = 0; i < types.size(); i++) visitor.accept(types.get(i), i);
    }

    /** The id of a packet's exact class, or -1. */
    public int id(Packet p) { return byClass.getOrDefault(p.getClass(), -1); }

    /** The type with this id, or null. */
    public PacketType<?> type(int id) { return id >= 0 && id < types.size() ? types.get(id) : null; }
  }
}
