/* Stand-in for Vystorm Core's command tree description, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import org.bukkit.command.CommandSender;

/** A command or sub-command: name, aliases, access rules, arguments, executor and subs. */
public final class CommandSpec {
  final String name;
  final List<String> aliases = new ArrayList<>();
  Predicate<CommandSender> visibleWhen = s -> true;
  String permission;
  boolean playerOnly;
  final List<Arg<?>> args = new ArrayList<>();
  Consumer<CommandContext> executes;
  final Map<String, CommandSpec> subs = new LinkedHashMap<>();

  private CommandSpec(String name) {
    this.name = name;
  }

  /** Starts the tree of a command. */
  public static Builder command(String name) {
    return new Builder(new CommandSpec(name));
  }

  public List<String> aliases() {
    return List.copyOf(aliases);
  }

  /** The sub-command called {@code word} (name or alias, any case), or null. */
  CommandSpec sub(String word) {
    for (CommandSpec s : subs.values()) {
      if (s.name.equalsIgnoreCase(word) || s.aliases.stream().anyMatch(word::equalsIgnoreCase)) return s;
    }
    return null;
  }

  /** Whether the sender may run this node. */
  boolean allowed(CommandSender s) {
    return permission == null || s.hasPermission(permission);
  }

  /** Whether this node is offered to the sender in completion and usage. */
  boolean shown(CommandSender s) {
    return allowed(s) && visibleWhen.test(s);
  }

  /** Fills one node; the same type serves the root and every sub. */
  public static final class Builder {
    private final CommandSpec spec;

    private Builder(CommandSpec spec) {
      this.spec = spec;
    }

    public Builder aliases(String... names) {
      spec.aliases.addAll(List.of(names));
      return this;
    }

    public Builder visibleWhen(Predicate<CommandSender> when) {
      spec.visibleWhen = when;
      return this;
    }

    public Builder permission(String node) {
      spec.permission = node;
      return this;
    }

    public Builder playerOnly() {
      spec.playerOnly = true;
      return this;
    }

    public Builder arg(Arg<?> arg) {
      spec.args.add(arg);
      return this;
    }

    public Builder executes(Consumer<CommandContext> run) {
      spec.executes = run;
      return this;
    }

    public Builder sub(String name, UnaryOperator<Builder> body) {
      spec.subs.put(name.toLowerCase(Locale.ROOT), body.apply(new Builder(new CommandSpec(name))).spec);
      return this;
    }

    public CommandSpec build() {
      return spec;
    }
  }
}
