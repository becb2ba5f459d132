/* Stand-in for Vystorm Core's command service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Puts {@link CommandSpec} trees on the server's command map and runs them: sub-commands, permissions,
 * player-only nodes, typed arguments, usage errors and filtered suggestions.
 */
public final class CommandService {
  private final VystormCore core;

  public CommandService(VystormCore core) {
    this.core = core;
  }

  /** Registers the command (with its aliases) on the server, owned by {@code owner}. */
  public void register(Plugin owner, Lang lang, CommandSpec spec) {
    Bukkit.getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), new Registered(owner, spec));
  }

  public void stop() {}

  /** One registered tree; it answers only while its owner is enabled. */
  private final class Registered extends Command {
    private final Plugin owner;
    private final CommandSpec root;

    Registered(Plugin owner, CommandSpec root) {
      super(root.name, "/" + root.name, root.aliases());
      this.owner = owner;
      this.root = root;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
      if (!owner.isEnabled()) {
        sender.sendMessage("This command is not available while " + owner.getName() + " is disabled.");
        return true;
      }
      CommandSpec node = root;
      StringBuilder path = new StringBuilder("/").append(label);
      int i = 0;
      while (true) {
        if (!node.allowed(sender)) {
          sender.sendMessage("You do not have permission to use this command.");
          return true;
        }
        CommandSpec sub = i < args.length ? node.sub(args[i]) : null;
        if (sub == null) break;
        node = sub;
        path.append(' ').append(sub.name);
        i++;
      }
      if (node.playerOnly && !(sender instanceof Player)) {
        sender.sendMessage("Only players can use this command.");
        return true;
      }
      String[] rest = Arrays.copyOfRange(args, i, args.length);
      if (node.executes == null || rest.length > node.args.size()) {
        String problem = rest.length == 0 ? null
            : node.args.isEmpty() && !node.subs.isEmpty() ? "Unknown sub-command: " + rest[0]
            : "Too many arguments.";
        return usage(sender, node, path, problem);
      }
      Map<String, Object> values = new HashMap<>();
      Map<String, String> inputs = new HashMap<>();
      for (int a = 0; a < node.args.size(); a++) {
        Arg<?> arg = node.args.get(a);
        if (a >= rest.length) {
          if (!arg.optional) return usage(sender, node, path, "Missing " + arg.usage() + ".");
          continue;
        }
        try {
          values.put(arg.name, arg.parse(rest[a]));
        } catch (IllegalArgumentException bad) {
          return usage(sender, node, path, bad.getMessage());
        }
        inputs.put(arg.name, rest[a]);
      }
      try {
        node.executes.accept(new CommandContext(sender, values, inputs));
      } catch (RuntimeException failure) {
        core.getLogger().log(Level.WARNING, "Command " + path + " of " + owner.getName() + " failed", failure);
        sender.sendMessage("An internal error occurred while running this command.");
      }
      return true;
    }

    /** Says what went wrong (if anything) and the usage line of the node for this sender. */
    private boolean usage(CommandSender sender, CommandSpec node, CharSequence path, String problem) {
      if (problem != null) sender.sendMessage(problem);
      StringBuilder line = new StringBuilder("Usage: ").append(path);
      List<String> subs = node.subs.values().stream().filter(s -> s.shown(sender)).map(s -> s.name).toList();
      if (!subs.isEmpty()) {
        String joined = String.join("|", subs);
        line.append(' ').append(node.executes != null ? "[" + joined + "]" : "<" + joined + ">");
      }
      for (Arg<?> arg : node.args) line.append(' ').append(arg.usage());
      sender.sendMessage(line.toString());
      return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
      if (!owner.isEnabled() || args.length == 0 || !root.shown(sender)) return List.of();
      CommandSpec node = root;
      int i = 0;
      for (CommandSpec sub; i < args.length - 1 && (sub = node.sub(args[i])) != null; i++) {
        if (!sub.shown(sender)) return List.of();
        node = sub;
      }
      int index = args.length - 1 - i;
      String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
      List<String> all = new ArrayList<>();
      if (index == 0) node.subs.values().stream().filter(s -> s.shown(sender)).forEach(s -> all.add(s.name));
      if (index < node.args.size()) {
        Map<String, String> inputs = new HashMap<>();
        for (int a = 0; a < index; a++) inputs.put(node.args.get(a).name, args[i + a]);
        all.addAll(node.args.get(index).candidates(new CommandContext(sender, new HashMap<>(inputs), inputs), prefix));
      }
      return new ArrayList<>(new LinkedHashSet<>(
          all.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList()));
    }
  }
}
