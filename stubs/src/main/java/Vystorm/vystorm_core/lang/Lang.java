/* Stand-in for Vystorm Core's per-plug-in messages, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.lang;

import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One plug-in's messages, keyed by dotted path. Placeholders are written {@code {name}} and given as
 * trailing name/value pairs; a missing key shows the key itself.
 */
public final class Lang {
  private final Map<String, String> messages;

  Lang(Map<String, String> messages) {
    this.messages = messages;
  }

  /** The message as plain text for the recipient (null: the default language). */
  public String plain(CommandSender to, String key, Object... nameValue) {
    String text = messages.getOrDefault(key, key);
    for (int i = 0; i + 1 < nameValue.length; i += 2) {
      text = text.replace("{" + nameValue[i] + "}", Texts.resolve(nameValue[i + 1], to));
    }
    return text;
  }

  public void send(CommandSender to, String key, Object... nameValue) {
    to.sendMessage(plain(to, key, nameValue));
  }

  /** A deferred reference to a key without placeholders. */
  public Text ref(String key) {
    return new Text(this, key);
  }

  /** A deferred reference to a key with placeholders. */
  public Text text(String key, Object... nameValue) {
    return new Text(this, key, nameValue);
  }

  public Component component(Player to, String key, Object... nameValue) {
    return Component.text(plain(to, key, nameValue));
  }

  public void actionBar(Player to, String key, Object... nameValue) {
    to.sendActionBar(plain(to, key, nameValue));
  }
}
