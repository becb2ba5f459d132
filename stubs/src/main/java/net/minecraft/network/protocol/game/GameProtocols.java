/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketType;

/** The play phase's clientbound packets; a packet's id is its index here, and the channel's encoder writes it. */
public final class GameProtocols {
  private GameProtocols() {}

  /**
   * Only seventeen packets are listed, so the index-based ids here differ from those of the real
   * play protocol, which has well over a hundred clientbound packets.
   */
  public static final ProtocolInfo.Template CLIENTBOUND_TEMPLATE = new ProtocolInfo.Template(List.of(
      PacketType.of("add_entity", ClientboundAddEntityPacket.class, ClientboundAddEntityPacket.STREAM_CODEC),
      PacketType.of("block_destruction", ClientboundBlockDestructionPacket.class, ClientboundBlockDestructionPacket.STREAM_CODEC),
      PacketType.of("block_entity_data", ClientboundBlockEntityDataPacket.class, ClientboundBlockEntityDataPacket.STREAM_CODEC),
      PacketType.of("block_event", ClientboundBlockEventPacket.class, ClientboundBlockEventPacket.STREAM_CODEC),
      PacketType.of("block_update", ClientboundBlockUpdatePacket.class, ClientboundBlockUpdatePacket.STREAM_CODEC),
      PacketType.of("forget_level_chunk", ClientboundForgetLevelChunkPacket.class, ClientboundForgetLevelChunkPacket.STREAM_CODEC),
      PacketType.of("level_chunk_with_light", ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket.STREAM_CODEC),
      PacketType.of("level_event", ClientboundLevelEventPacket.class, ClientboundLevelEventPacket.STREAM_CODEC),
      PacketType.of("level_particles", ClientboundLevelParticlesPacket.class, ClientboundLevelParticlesPacket.STREAM_CODEC),
      PacketType.of("light_update", ClientboundLightUpdatePacket.class, ClientboundLightUpdatePacket.STREAM_CODEC),
      PacketType.of("login", ClientboundLoginPacket.class, ClientboundLoginPacket.STREAM_CODEC),
      PacketType.of("player_info_remove", ClientboundPlayerInfoRemovePacket.class, ClientboundPlayerInfoRemovePacket.STREAM_CODEC),
      PacketType.of("remove_entities", ClientboundRemoveEntitiesPacket.class, ClientboundRemoveEntitiesPacket.STREAM_CODEC),
      PacketType.of("respawn", ClientboundRespawnPacket.class, ClientboundRespawnPacket.STREAM_CODEC),
      PacketType.of("section_blocks_update", ClientboundSectionBlocksUpdatePacket.class, ClientboundSectionBlocksUpdatePacket.STREAM_CODEC),
      PacketType.of("sound", ClientboundSoundPacket.class, ClientboundSoundPacket.STREAM_CODEC),
      PacketType.of("start_configuration", ClientboundStartConfigurationPacket.class, ClientboundStartConfigurationPacket.STREAM_CODEC)));
}
