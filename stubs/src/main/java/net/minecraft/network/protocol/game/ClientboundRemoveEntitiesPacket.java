/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** Entities leave the client's view. Body: varint count, varint ids. */
public record ClientboundRemoveEntitiesPacket(int... getEntityIds) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundRemoveEntitiesPacket> STREAM_CODEC = StreamCodec.ofMember(ClientboundRemoveEntitiesPacket::write, buf -> {
    int[] ids = new int[buf.readVarInt()];
    for (int i = 0; i < ids.length; i++) ids[i] = buf.readVarInt();
    return new ClientboundRemoveEntitiesPacket(ids);
  });

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(getEntityIds.length);
    for (int id : getEntityIds) buf.writeVarInt(id);
  }
}
