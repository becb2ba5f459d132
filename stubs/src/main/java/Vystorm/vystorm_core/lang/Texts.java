/* Stand-in for Vystorm Core's text resolution, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.lang;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.command.CommandSender;

/** Turns any "text" parameter (String, {@link Text}, Component or other value) into a String for a viewer. */
public final class Texts {
  private Texts() {}

  /** The text as the viewer reads it; null gives "". */
  public static String resolve(Object text, CommandSender viewer) {
    if (text == null) return "";
    if (text instanceof Text t) return t.lang().plain(viewer, t.key(), t.nameValue());
    if (text instanceof Component c) {
      StringBuilder out = new StringBuilder();
      flatten(c, out);
      return out.toString();
    }
    return String.valueOf(text);
  }

  private static void flatten(Component c, StringBuilder out) {
    if (c instanceof TextComponent t) out.append(t.content());
    for (Component child : c.children()) flatten(child, out);
  }
}
