/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.inventory.InventoryView;

/** Items dragged over several raw slots of a view. */
public class InventoryDragEvent extends InventoryInteractEvent {
  private final Set<Integer> rawSlots;

  public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) { super(view); this.rawSlots = rawSlots; }

  public Set<Integer> getRawSlots() { return rawSlots; }
}
