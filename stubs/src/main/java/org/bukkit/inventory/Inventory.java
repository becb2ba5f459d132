/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory;

/** Slots holding item stacks. */
public interface Inventory {
  int getSize();
  ItemStack getItem(int slot);
  void setItem(int slot, ItemStack item);
  InventoryHolder getHolder();
}
