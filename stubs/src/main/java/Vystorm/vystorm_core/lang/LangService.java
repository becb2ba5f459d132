/* Stand-in for Vystorm Core's language service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.lang;

import Vystorm.vystorm_core.VystormCore;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** Gives each plug-in its {@link Lang}, read from {@code lang/en.yml} in the plug-in's jar. */
public final class LangService {
  static final String FILE = "lang/en.yml";
  private final VystormCore core;
  private final Map<String, Lang> byPlugin = new ConcurrentHashMap<>();

  public LangService(VystormCore core) {
    this.core = core;
  }

  /** Loads (again) the owner's messages and returns its Lang. */
  public Lang register(Plugin owner) {
    Map<String, String> messages = new HashMap<>();
    try (InputStream in = owner.getResource(FILE)) {
      if (in == null) {
        core.getLogger().warning(owner.getName() + " has no " + FILE + "; its messages show their keys.");
      } else if (new Yaml().load(in) instanceof Map<?, ?> root) {
        flatten("", root, messages);
      }
    } catch (IOException | RuntimeException e) {
      core.getLogger().warning("Could not read " + FILE + " of " + owner.getName() + ": " + e);
    }
    Lang lang = new Lang(Map.copyOf(messages));
    byPlugin.put(owner.getName(), lang);
    return lang;
  }

  /** The Lang registered by that plug-in, or null. */
  public Lang of(Plugin owner) {
    return byPlugin.get(owner.getName());
  }

  private static void flatten(String prefix, Map<?, ?> node, Map<String, String> out) {
    node.forEach((k, v) -> {
      String key = prefix + k;
      if (v instanceof Map<?, ?> m) flatten(key + ".", m, out);
      else if (v != null) out.put(key, String.valueOf(v));
    });
  }

  public void stop() {
    byPlugin.clear();
  }
}
