/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths. */
public interface ConfigurationSection {
  Set<String> getKeys(boolean deep);
  Map<String, Object> getValues(boolean deep);
  Object get(String path);
  Object get(String path, Object def);
  /** Sets a value; null removes it; a Map becomes a section. */
  void set(String path, Object value);
  ConfigurationSection createSection(String path);
  int getInt(String path, int def);
  boolean getBoolean(String path, boolean def);
  List<String> getStringList(String path);
}
