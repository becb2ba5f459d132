/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

/** Slots holding item stacks. */
public interface Inventory {
  int getSize();
  ItemStack getItem(int slot);
  void setItem(int slot, ItemStack item);
  ItemStack[] getContents();
  void clear();
  InventoryHolder getHolder();
  /** The players who have it open. */
  List<HumanEntity> getViewers();
}
