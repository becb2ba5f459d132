/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acts in an inventory view. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
  private boolean cancel;

  protected InventoryInteractEvent(InventoryView view) { super(view); }

  public HumanEntity getWhoClicked() { return getView().getPlayer(); }
  @Override public boolean isCancelled() { return cancel; }
  @Override public void setCancelled(boolean c) { cancel = c; }
}
