/* Stand-in for Vystorm Core's dialogs, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.VystormCore;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.Console;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Yes/no questions and one-line prompts, shown as chat lines and answered with the console line
 * {@code answer <name> <yes|no|text>}. One dialog per player; a new one replaces the open one.
 * {@code allowed} is checked again when the answer comes.
 */
public final class DialogService {
  private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

  /** An open dialog: the answer handler gets the answering player and the text (null: cancel). */
  private record Pending(Player player, Plugin owner, boolean confirm, Consumer<String> answer,
      Runnable cancel, Predicate<Player> allowed) {}

  public DialogService(VystormCore core) {
    Console.register("answer", this::line);
  }

  public void stop() { pending.clear(); }

  /** Asks a yes/no question; yes runs {@code onYes} only while {@code allowed} holds, no runs {@code onNo}. */
  public void confirm(Plugin owner, Player p, String title, String question, Runnable onYes, Runnable onNo,
      Predicate<Player> allowed) {
    pending.put(p.getUniqueId(), new Pending(p, owner, true, a -> onYes.run(), onNo, allowed));
    p.sendMessage("[dialog] " + title + ": " + question);
    p.sendMessage("[dialog] answer yes or no");
  }

  /** Asks for one line of text, prefilled with {@code initial}; an empty answer cancels. */
  public void prompt(Plugin owner, Player p, String title, String label, String initial, Consumer<String> onSubmit,
      Runnable onCancel, Predicate<Player> allowed) {
    pending.put(p.getUniqueId(), new Pending(p, owner, false, onSubmit, onCancel, allowed));
    p.sendMessage("[dialog] " + title + ": " + label + " [" + (initial == null ? "" : initial) + "]");
    p.sendMessage("[dialog] answer with the text, or nothing to cancel");
  }

  /** {@code answer <name> <yes|no|text>}. */
  private void line(String[] args) {
    Player p = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
    Pending d = p == null ? null : pending.get(p.getUniqueId());
    if (d == null || d.player != p) {
      Console.print("answer: " + (args.length == 0 ? "usage: answer <name> <yes|no|text>" : args[0] + " has no open dialog"));
      return;
    }
    String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
    if (d.confirm && !text.equalsIgnoreCase("yes") && !text.equalsIgnoreCase("no")) {
      Console.print("answer: " + args[0] + "'s dialog takes yes or no");
      return;
    }
    pending.remove(p.getUniqueId(), d);
    boolean cancel = d.confirm ? text.equalsIgnoreCase("no") : text.isEmpty();
    if (!cancel && !(d.owner.isEnabled() && d.allowed.test(p))) {
      p.sendMessage("[dialog] you may no longer do this");
      cancel = true;
    }
    if (cancel) d.cancel.run();
    else d.answer.accept(text);
  }
}
