/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A named command with aliases. */
public abstract class Command {
  private final String name, usageMessage;
  private final List<String> aliases;

  protected Command(String name) { this(name, "/" + name, new ArrayList<>()); }

  protected Command(String name, String usageMessage, List<String> aliases) {
    this.name = name; this.usageMessage = usageMessage;
    this.aliases = new ArrayList<>(aliases);
  }

  /** Runs the command; false when the usage was wrong. */
  public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

  /** Suggestions for the last argument; by default online player names that start with it. */
  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
    return out;
  }

  public String getName() { return name; }
  public List<String> getAliases() { return aliases; }
  public String getUsage() { return usageMessage; }
}
