/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of plug-ins; the server sets it up with {@link #init} right after construction. */
public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder, file;
  private Logger logger;
  private boolean enabled;
  private FileConfiguration config;

  public JavaPlugin() {}

  /**
   * Called by the server once: {@code file} is the jar or directory the plug-in's classes and
   * resources come from, {@code dataFolder} its folder under plugins/.
   */
  public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, Logger logger) {
    this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file; this.logger = logger;
  }

  /** Called by the server: runs onEnable or onDisable when the state changes. */
  public final void setEnabled(boolean on) {
    if (enabled == on) return;
    enabled = on;
    if (on) onEnable(); else onDisable();
  }

  @Override public final String getName() { return description.getName(); }
  @Override public final PluginDescriptionFile getDescription() { return description; }
  @Override public final boolean isEnabled() { return enabled; }
  @Override public final File getDataFolder() { return dataFolder; }
  @Override public final Logger getLogger() { return logger; }
  @Override public final Server getServer() { return server; }

  @Override public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  @Override public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

  @Override public void saveConfig() {
    try { getConfig().save(new File(dataFolder, "config.yml")); } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save config.yml", e);
    }
  }

  /** Copies config.yml from the jar when the data folder has none yet. */
  @Override public void saveDefaultConfig() {
    File target = new File(dataFolder, "config.yml");
    if (target.exists()) return;
    try (InputStream in = getResource("config.yml")) {
      if (in == null) return;
      dataFolder.mkdirs();
      Files.copy(in, target.toPath());
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save config.yml", e);
    }
  }

  /** A resource from the plug-in's jar or directory, or null. */
  @Override public InputStream getResource(String name) {
    try {
      if (file.isDirectory()) {
        File f = new File(file, name);
        return f.isFile() ? new FileInputStream(f) : null;
      }
      URLConnection c = URI.create("jar:" + file.toURI() + "!/" + name).toURL().openConnection();
      c.setUseCaches(false);
      return c.getInputStream();
    } catch (IOException e) {
      return null;
    }
  }

  @Override public void onLoad() {}
  @Override public void onEnable() {}
  @Override public void onDisable() {}

  @Override public String toString() { return description.getFullName(); }
}
