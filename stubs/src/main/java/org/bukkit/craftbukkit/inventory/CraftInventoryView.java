/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A top inventory open over the player's own. */
public record CraftInventoryView(Inventory top, Inventory bottom, HumanEntity player) implements InventoryView {
  @Override public Inventory getTopInventory() { return top; }
  @Override public Inventory getBottomInventory() { return bottom; }
  @Override public HumanEntity getPlayer() { return player; }
}
