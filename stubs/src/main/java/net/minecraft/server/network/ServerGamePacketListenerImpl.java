/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/** The play-phase listener of one player. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
  public final ServerPlayer player;

  public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
    super(connection);
    this.player = player;
  }
}
