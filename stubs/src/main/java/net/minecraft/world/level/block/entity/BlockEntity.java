/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.block.entity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a block that has one (a chest); its type id counts the blocks with block entities in registry order. */
public class BlockEntity {
  private final BlockPos pos;
  private final Block block;

  public BlockEntity(BlockPos pos, BlockState state) {
    this.pos = pos;
    this.block = state.getBlock();
  }

  public BlockPos getBlockPos() { return pos; }

  /** The type's name, e.g. {@code minecraft:chest}. */
  public String type() { return block.toString(); }

  public int typeId() {
    int id = 0;
    for (Block b : Block.all()) {
      if (b == block) return id;
      if (b.hasBlockEntity()) id++;
    }
    throw new IllegalStateException("no block entity type for " + block);
  }

  /** The data sent to clients: one nameless network NBT compound holding id, x, y and z. */
  public byte[] updateTag() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeByte(10);
      out.writeByte(8);
      out.writeUTF("id");
      out.writeUTF(type());
      for (String axis : new String[] {"x", "y", "z"}) {
        out.writeByte(3);
        out.writeUTF(axis);
        out.writeInt(axis.equals("x") ? pos.getX() : axis.equals("y") ? pos.getY() : pos.getZ());
      }
      out.writeByte(0);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
