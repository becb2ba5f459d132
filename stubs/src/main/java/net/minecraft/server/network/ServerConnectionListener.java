/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.Connection;

/** The server's open connections; walk the list while synchronised on it. */
public class ServerConnectionListener {
  private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

  public List<Connection> getConnections() { return connections; }
}
