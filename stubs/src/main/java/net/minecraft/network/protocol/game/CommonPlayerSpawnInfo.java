/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.DimensionKey;

/** What login and respawn packets share: the dimension, the level's own key object. Wire: its id string. */
public record CommonPlayerSpawnInfo(DimensionKey dimension) {
  public static CommonPlayerSpawnInfo read(FriendlyByteBuf buf) {
    return new CommonPlayerSpawnInfo(MinecraftServer.getServer().dimension(buf.readUtf()));
  }

  public void write(FriendlyByteBuf buf) { buf.writeUtf(dimension.toString()); }
}
