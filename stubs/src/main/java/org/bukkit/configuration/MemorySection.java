/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: an ordered map whose nested sections are MemorySections. */
public class MemorySection implements ConfigurationSection {
  protected final Map<String, Object> map = new LinkedHashMap<>();
  private final String path;

  protected MemorySection(String path) { this.path = path; }

  @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

  @Override public Map<String, Object> getValues(boolean deep) {
    Map<String, Object> out = new LinkedHashMap<>();
    map.forEach((k, v) -> {
      out.put(k, v);
      if (deep && v instanceof MemorySection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
    });
    return out;
  }

  /** The section that holds the last part of the path, created if asked, else null when missing. */
  private MemorySection parent(String p, boolean create) {
    MemorySection s = this;
    int i;
    while ((i = p.indexOf('.')) >= 0) {
      String k = p.substring(0, i);
      Object v = s.map.get(k);
      if (!(v instanceof MemorySection)) {
        if (!create) return null;
        v = new MemorySection(s.path.isEmpty() ? k : s.path + "." + k);
        s.map.put(k, v);
      }
      s = (MemorySection) v;
      p = p.substring(i + 1);
    }
    return s;
  }

  private static String last(String p) { return p.substring(p.lastIndexOf('.') + 1); }

  @Override public Object get(String p) { return get(p, null); }

  @Override public Object get(String p, Object def) {
    if (p.isEmpty()) return this;
    MemorySection s = parent(p, false);
    Object v = s == null ? null : s.map.get(last(p));
    return v == null ? def : v;
  }

  @Override public void set(String p, Object value) {
    if (value == null) {
      MemorySection s = parent(p, false);
      if (s != null) s.map.remove(last(p));
      return;
    }
    MemorySection s = parent(p, true);
    // A Map value becomes a nested section here, unlike Bukkit, whose set stores the Map object as
    // given.
    if (value instanceof Map<?, ?> m) {
      MemorySection c = (MemorySection) s.createSection(last(p));
      m.forEach((k, v) -> c.set(String.valueOf(k), v));
    } else s.map.put(last(p), value);
  }

  @Override public ConfigurationSection createSection(String p) {
    MemorySection s = parent(p, true), c = new MemorySection(s.path.isEmpty() ? last(p) : s.path + "." + last(p));
    s.map.put(last(p), c);
    return c;
  }

  @Override public int getInt(String p, int def) { return get(p) instanceof Number n ? n.intValue() : def; }
  @Override public boolean getBoolean(String p, boolean def) { return get(p) instanceof Boolean b ? b : def; }

  @Override public List<String> getStringList(String p) {
    List<String> out = new ArrayList<>();
    // Any non-null element that is not a Map or List is turned into text, unlike Bukkit, which
    // keeps only strings and primitive wrappers.
    if (get(p) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map || o instanceof List)) out.add(String.valueOf(o));
    return out;
  }

  /** Plain nested maps and lists, as YAML writes them. */
  protected Map<String, Object> toMaps() {
    Map<String, Object> out = new LinkedHashMap<>();
    map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMaps() : v));
    return out;
  }

  @Override public String toString() { return getClass().getSimpleName() + "[" + path + "]" + new LinkedHashSet<>(map.keySet()); }
}
