/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML configuration (snakeyaml). */
public class YamlConfiguration extends FileConfiguration {
  private static Yaml yaml() {
    DumperOptions o = new DumperOptions();
    o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    o.setIndent(2);
    return new Yaml(o);
  }

  @Override public String saveToString() { return map.isEmpty() ? "" : yaml().dump(toMaps()); }

  @Override public void loadFromString(String contents) throws InvalidConfigurationException {
    Object o;
    try { o = yaml().load(contents); } catch (RuntimeException e) { throw new InvalidConfigurationException(e.getMessage(), e); }
    if (o != null && !(o instanceof Map)) throw new InvalidConfigurationException("top level is not a map", null);
    map.clear();
    if (o != null) ((Map<?, ?>) o).forEach((k, v) -> set(String.valueOf(k), v));
  }

  /** Loads a file; a missing or broken file gives an empty configuration (logged). */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration c = new YamlConfiguration();
    try { if (file.isFile()) c.load(file); } catch (IOException | InvalidConfigurationException e) { log(file, e); }
    return c;
  }

  private static void log(File from, Exception e) {
    if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + from + ": " + e.getMessage());
  }
}
