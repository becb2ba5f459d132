/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Items dragged over several raw slots of a view. */
public class InventoryDragEvent extends InventoryInteractEvent {
  public InventoryDragEvent(InventoryView view) { super(view); }
}
