/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The server's end of a connection: sends packets into it. */
public class ServerCommonPacketListenerImpl {
  public final Connection connection;

  public ServerCommonPacketListenerImpl(Connection connection) {
    this.connection = connection;
    connection.setListener(this);
  }

  /** Writes and flushes the packet through the connection's pipeline. */
  public void send(Packet packet) { connection.send(packet); }
}
