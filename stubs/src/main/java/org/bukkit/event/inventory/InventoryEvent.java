/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event in an open inventory view. */
public abstract class InventoryEvent extends Event {
  protected InventoryView transaction;

  protected InventoryEvent(InventoryView view) { transaction = view; }

  /** The top inventory of the view. */
  public Inventory getInventory() { return transaction.getTopInventory(); }
  public InventoryView getView() { return transaction; }
}
