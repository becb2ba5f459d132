/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A whole chunk with its light. Body: s32 x, s32 z, the chunk data, the light data. */
public class ClientboundLevelChunkWithLightPacket implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC =
      StreamCodec.ofMember(ClientboundLevelChunkWithLightPacket::write, ClientboundLevelChunkWithLightPacket::new);

  private final int x, z;
  private final ClientboundLevelChunkPacketData chunkData;
  private final ClientboundLightUpdatePacketData lightData;

  /** Null masks send the light of every section. */
  public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
    x = chunk.chunkX();
    z = chunk.chunkZ();
    chunkData = new ClientboundLevelChunkPacketData(chunk);
    lightData = new ClientboundLightUpdatePacketData(new ChunkPos(x, z), light, skyChanged, blockChanged);
  }

  private ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf) {
    x = buf.readInt();
    z = buf.readInt();
    chunkData = new ClientboundLevelChunkPacketData(buf);
    lightData = new ClientboundLightUpdatePacketData(buf);
  }

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeInt(x).writeInt(z);
    chunkData.write(buf);
    lightData.write(buf);
  }

  public int getX() { return x; }
  public int getZ() { return z; }
  public ClientboundLevelChunkPacketData getChunkData() { return chunkData; }
  public ClientboundLightUpdatePacketData getLightData() { return lightData; }
}
