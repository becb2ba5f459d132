/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Something that can run commands and receive messages. */
public interface CommandSender extends Permissible {
  void sendMessage(String message);
  String getName();
  Server getServer();
}
