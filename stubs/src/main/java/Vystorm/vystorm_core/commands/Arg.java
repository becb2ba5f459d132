/* Stand-in for Vystorm Core's typed command arguments, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** One typed argument: word, integer in a range, choice of words or player name. */
public final class Arg<T> {
  private enum Kind { WORD, INTEGER, CHOICE, PLAYER }

  final String name;
  private final Kind kind;
  private final int min;
  private final int max;
  private final List<String> allowed;
  boolean optional;
  private BiFunction<CommandContext, String, List<String>> suggests;

  private Arg(String name, Kind kind, int min, int max, List<String> allowed) {
    this.name = name;
    this.kind = kind;
    this.min = min;
    this.max = max;
    this.allowed = allowed;
  }

  public static Arg<String> word(String name) {
    return new Arg<>(name, Kind.WORD, 0, 0, List.of());
  }

  public static Arg<Integer> integer(String name, int min, int max) {
    return new Arg<>(name, Kind.INTEGER, min, max, List.of());
  }

  public static Arg<String> choice(String name, String... allowed) {
    return new Arg<>(name, Kind.CHOICE, 0, 0, List.of(allowed));
  }

  /** A player name; completed from online players, not checked. */
  public static Arg<String> playerName(String name) {
    return new Arg<>(name, Kind.PLAYER, 0, 0, List.of());
  }

  public Arg<T> suggests(List<String> fixed) {
    List<String> copy = List.copyOf(fixed);
    suggests = (ctx, prefix) -> copy;
    return this;
  }

  /** Computed suggestions; Core filters them by the typed prefix. */
  public Arg<T> suggests(BiFunction<CommandContext, String, List<String>> dynamic) {
    suggests = dynamic;
    return this;
  }

  public Arg<T> optional() {
    optional = true;
    return this;
  }

  /** The value of the typed text; an IllegalArgumentException says what is wrong. */
  Object parse(String raw) {
    return switch (kind) {
      case INTEGER -> {
        int v;
        try {
          v = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("'" + raw + "' is not a whole number (" + name + ").");
        }
        if (v < min || v > max) {
          throw new IllegalArgumentException(name + " must be from " + min + " to " + max + ".");
        }
        yield v;
      }
      case CHOICE -> allowed.stream().filter(raw::equalsIgnoreCase).findFirst().orElseThrow(
          () -> new IllegalArgumentException("'" + raw + "' is not allowed here (" + String.join(", ", allowed) + ")."));
      default -> raw;
    };
  }

  /** The candidates for this argument (unfiltered). */
  List<String> candidates(CommandContext ctx, String prefix) {
    if (suggests != null) return suggests.apply(ctx, prefix);
    return switch (kind) {
      case CHOICE -> allowed;
      case PLAYER -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
      default -> List.of();
    };
  }

  String usage() {
    return optional ? "[" + name + "]" : "<" + name + ">";
  }
}
