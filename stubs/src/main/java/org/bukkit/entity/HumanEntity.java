/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

/** A human: a player. */
public interface HumanEntity extends LivingEntity, InventoryHolder {
  GameMode getGameMode();
  void setGameMode(GameMode mode);
  InventoryView openInventory(Inventory inventory);
  InventoryView getOpenInventory();
  void closeInventory();
}
