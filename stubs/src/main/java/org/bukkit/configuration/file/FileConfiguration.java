/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and saved to text. */
public abstract class FileConfiguration extends MemorySection {
  protected FileConfiguration() { super(""); }

  public abstract String saveToString();

  /** Replaces the content with the text's. */
  public abstract void loadFromString(String contents) throws InvalidConfigurationException;

  public void save(File file) throws IOException {
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
  }

  public void load(File file) throws IOException, InvalidConfigurationException {
    loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
  }
}
