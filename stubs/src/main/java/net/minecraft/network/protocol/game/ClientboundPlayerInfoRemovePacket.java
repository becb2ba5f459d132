/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** Players leave the client's player list. Body: varint count, uuids. */
public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundPlayerInfoRemovePacket> STREAM_CODEC = StreamCodec.ofMember(ClientboundPlayerInfoRemovePacket::write, buf -> {
    List<UUID> ids = new ArrayList<>();
    for (int n = buf.readVarInt(); n > 0; n--) ids.add(buf.readUUID());
    return new ClientboundPlayerInfoRemovePacket(ids);
  });

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(profileIds.size());
    for (UUID u : profileIds) buf.writeUUID(u);
  }
}
