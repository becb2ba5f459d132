/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {
  boolean isPermissionSet(String node);
  boolean hasPermission(String node);
}
