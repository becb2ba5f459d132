/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml: name, main, version, depend, softdepend and permission defaults. */
public final class PluginDescriptionFile {
  private final String name, main, version;
  private final List<String> depend = new ArrayList<>(), softDepend = new ArrayList<>();
  private final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();

  public PluginDescriptionFile(String name, String version, String main) { this.name = name; this.version = version; this.main = main; }

  /** Reads plugin.yml; throws IllegalArgumentException when name or main is missing. */
  public PluginDescriptionFile(InputStream yml) {
    Map<?, ?> m = new Yaml().load(yml);
    if (m == null || m.get("name") == null || m.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    name = String.valueOf(m.get("name"));
    main = String.valueOf(m.get("main"));
    version = String.valueOf(m.get("version"));
    list(m.get("depend"), depend);
    list(m.get("softdepend"), softDepend);
    if (m.get("permissions") instanceof Map<?, ?> perms) {
      perms.forEach((k, v) -> {
        Object d = v instanceof Map<?, ?> pm ? pm.get("default") : null;
        permissions.put(String.valueOf(k), d == null ? null : PermissionDefault.getByName(String.valueOf(d)));
      });
    }
  }

  private static void list(Object v, List<String> out) {
    if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
    else if (v != null) out.add(String.valueOf(v));
  }

  public String getName() { return name; }
  public String getMain() { return main; }
  public String getVersion() { return version; }
  public String getFullName() { return name + " v" + version; }
  public List<String> getDepend() { return depend; }
  public List<String> getSoftDepend() { return softDepend; }

  /** The declared permission nodes and their defaults (null value: declared without a default). */
  public Map<String, PermissionDefault> getPermissionDefaults() { return permissions; }
}
