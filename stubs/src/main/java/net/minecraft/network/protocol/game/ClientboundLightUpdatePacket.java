/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** New light for some sections of a chunk. Body: varint x, varint z, the light data. */
public class ClientboundLightUpdatePacket implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundLightUpdatePacket> STREAM_CODEC =
      StreamCodec.ofMember(ClientboundLightUpdatePacket::write, ClientboundLightUpdatePacket::new);

  private final int x, z;
  private final ClientboundLightUpdatePacketData lightData;

  public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine light, BitSet sky, BitSet block) {
    x = pos.x();
    z = pos.z();
    lightData = new ClientboundLightUpdatePacketData(pos, light, sky, block);
  }

  private ClientboundLightUpdatePacket(FriendlyByteBuf buf) {
    x = buf.readVarInt();
    z = buf.readVarInt();
    lightData = new ClientboundLightUpdatePacketData(buf);
  }

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeVarInt(x).writeVarInt(z);
    lightData.write(buf);
  }

  public int getX() { return x; }
  public int getZ() { return z; }
  public ClientboundLightUpdatePacketData getLightData() { return lightData; }
}
