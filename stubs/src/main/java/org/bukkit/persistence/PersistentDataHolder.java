/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.persistence;

/** Something that carries plug-in data. */
public interface PersistentDataHolder {
  PersistentDataContainer getPersistentDataContainer();
}
