/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {
  Inventory getInventory();
}
