/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.command;

import java.util.List;

/** The registered commands. */
public interface CommandMap {
  /** Registers under its name and aliases, and as {@code prefix:name}; false if the plain name was taken. */
  boolean register(String fallbackPrefix, Command command);
  boolean dispatch(CommandSender sender, String commandLine);
  List<String> tabComplete(CommandSender sender, String commandLine);
}
