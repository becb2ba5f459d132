/* Stand-in for Vystorm Core's command context, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.commands;

import java.util.Map;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The sender and the arguments of one run (or, for suggestions, those typed so far). */
public final class CommandContext {
  private final CommandSender sender;
  private final Map<String, Object> values;
  private final Map<String, String> inputs;

  CommandContext(CommandSender sender, Map<String, Object> values, Map<String, String> inputs) {
    this.sender = sender;
    this.values = values;
    this.inputs = inputs;
  }

  public CommandSender sender() {
    return sender;
  }

  /** The sender as a player, or null (never null under {@code playerOnly()}). */
  public Player player() {
    return sender instanceof Player p ? p : null;
  }

  /** The parsed value of an argument, or null when it was not given. */
  @SuppressWarnings("unchecked")
  public <T> T get(String argName) {
    return (T) values.get(argName);
  }

  /** The raw text of an argument, or null when it was not given. */
  public String input(String argName) {
    return inputs.get(argName);
  }
}
