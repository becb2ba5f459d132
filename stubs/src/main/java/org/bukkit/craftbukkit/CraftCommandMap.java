/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by lower-case label: name, aliases and {@code prefix:name}. */
public final class CraftCommandMap implements CommandMap {
  private final Map<String, Command> known = new ConcurrentHashMap<>();

  @Override public boolean register(String fallbackPrefix, Command command) {
    String name = command.getName().toLowerCase(Locale.ROOT);
    known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
    boolean free = known.putIfAbsent(name, command) == null;
    for (String a : command.getAliases()) known.putIfAbsent(a.toLowerCase(Locale.ROOT), command);
    return free;
  }

  /** Runs the line's command; false when there is no such command. */
  @Override public boolean dispatch(CommandSender sender, String line) {
    String[] parts = line.strip().split(" ", -1);
    String label = parts[0].toLowerCase(Locale.ROOT);
    Command c = known.get(label);
    if (c == null) return false;
    String[] args = Arrays.copyOfRange(parts, 1, parts.length);
    if (!c.execute(sender, label, args) && !c.getUsage().isEmpty()) {
      for (String u : c.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
    }
    return true;
  }

  @Override public List<String> tabComplete(CommandSender sender, String line) {
    String[] parts = line.split(" ", -1);
    Command c = known.get(parts[0].toLowerCase(Locale.ROOT));
    return c == null || parts.length == 1 ? null : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
  }
}
