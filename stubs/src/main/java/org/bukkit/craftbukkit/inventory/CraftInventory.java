/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Slots with a holder and a title. */
public final class CraftInventory implements Inventory {
  private final InventoryHolder holder;
  private final ItemStack[] items;
  private final Component title;

  public CraftInventory(InventoryHolder holder, int size, Component title) {
    if (size <= 0 || size > 54) throw new IllegalArgumentException("inventory size " + size);
    this.holder = holder; this.items = new ItemStack[size]; this.title = title;
  }

  @Override public int getSize() { return items.length; }
  @Override public synchronized ItemStack getItem(int slot) { return items[slot]; }
  @Override public synchronized void setItem(int slot, ItemStack item) { items[slot] = item; }
  @Override public InventoryHolder getHolder() { return holder; }

  /** The title and one line per filled slot: {@code slot N: TYPE "name" | lore...}. */
  public synchronized List<String> describe() {
    List<String> out = new ArrayList<>();
    out.add(title == null ? "" : ItemMeta.Simple.plain(title));
    for (int i = 0; i < items.length; i++) if (items[i] != null) out.add("  slot " + i + ": " + items[i]);
    return out;
  }
}
