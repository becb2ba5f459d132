/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Several blocks of one section. Body: s64 section position, varint count, per entry a varlong
 * {@code stateId << 12 | x << 8 | z << 4 | y} (local coordinates).
 */
public class ClientboundSectionBlocksUpdatePacket implements Packet {
  public static final StreamCodec<FriendlyByteBuf, ClientboundSectionBlocksUpdatePacket> STREAM_CODEC =
      StreamCodec.ofMember(ClientboundSectionBlocksUpdatePacket::write, ClientboundSectionBlocksUpdatePacket::new);

  private final SectionPos pos;
  private final short[] positions;
  private final BlockState[] states;

  /** Each short of {@code changed} is {@code x << 8 | z << 4 | y}; the states are read from the section. */
  public ClientboundSectionBlocksUpdatePacket(SectionPos pos, ShortSet changed, LevelChunkSection section) {
    this.pos = pos;
    positions = changed.toShortArray();
    states = new BlockState[positions.length];
    for (int i = 0; i < positions.length; i++) {
      short p = positions[i];
      states[i] = section.getBlockState(p >> 8 & 15, p & 15, p >> 4 & 15);
    }
  }

  private ClientboundSectionBlocksUpdatePacket(FriendlyByteBuf buf) {
    pos = SectionPos.of(buf.readLong());
    int n = buf.readVarInt();
    positions = new short[n];
    states = new BlockState[n];
    for (int i = 0; i < n; i++) {
      long e = buf.readVarLong();
      positions[i] = (short) (e & 0xFFF);
      states[i] = Block.stateById((int) (e >>> 12));
    }
  }

  @Override public void write(FriendlyByteBuf buf) {
    buf.writeLong(pos.asLong());
    buf.writeVarInt(positions.length);
    for (int i = 0; i < positions.length; i++) buf.writeVarLong((long) Block.getId(states[i]) << 12 | positions[i]);
  }

  /** Calls the consumer once per entry with the absolute position and its state. */
  public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
    for (int i = 0; i < positions.length; i++) {
      short p = positions[i];
      consumer.accept(new BlockPos(pos.x() * 16 + (p >> 8 & 15), pos.y() * 16 + (p & 15), pos.z() * 16 + (p >> 4 & 15)), states[i]);
    }
  }

  public SectionPos getSectionPos() { return pos; }
}
