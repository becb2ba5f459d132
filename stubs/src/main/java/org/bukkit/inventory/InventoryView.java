/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory over his own. */
public interface InventoryView {
  Inventory getTopInventory();
  Inventory getBottomInventory();
  HumanEntity getPlayer();
}
