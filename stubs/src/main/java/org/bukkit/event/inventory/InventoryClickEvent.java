/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A click on a slot of a view; raw slots count the top inventory first, then the bottom one. */
public class InventoryClickEvent extends InventoryInteractEvent {
  private final int rawSlot;

  public InventoryClickEvent(InventoryView view, int rawSlot) { super(view); this.rawSlot = rawSlot; }

  public int getRawSlot() { return rawSlot; }

  /** The inventory that holds the raw slot, or null outside both. */
  public Inventory getClickedInventory() {
    int top = getView().getTopInventory().getSize();
    if (rawSlot < 0) return null;
    if (rawSlot < top) return getView().getTopInventory();
    return rawSlot - top < getView().getBottomInventory().getSize() ? getView().getBottomInventory() : null;
  }

  /** The slot within the clicked inventory. */
  public int getSlot() { int top = getView().getTopInventory().getSize(); return rawSlot < top ? rawSlot : rawSlot - top; }
}
