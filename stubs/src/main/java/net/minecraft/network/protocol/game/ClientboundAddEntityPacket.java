/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity comes into view. Body: varint id, uuid, string type, f64 x, y, z. */
public record ClientboundAddEntityPacket(int getId, UUID getUUID, String getType, double getX, double getY, double getZ) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundAddEntityPacket> STREAM_CODEC = StreamCodec.ofMember(ClientboundAddEntityPacket::write,
      buf -> new ClientboundAddEntityPacket(buf.readVarInt(), buf.readUUID(), buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble()));

  public ClientboundAddEntityPacket(Entity e) { this(e.getId(), e.getUUID(), e.type(), e.getX(), e.getY(), e.getZ()); }

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(getId).writeUUID(getUUID).writeUtf(getType);
    buf.writeDouble(getX).writeDouble(getY).writeDouble(getZ);
  }
}
