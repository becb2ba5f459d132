/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items of one material, with its meta. */
public class ItemStack implements Cloneable {
  private final Material type;
  private ItemMeta meta;

  public ItemStack(Material type) { this.type = type; }

  /** A copy of the meta (a fresh one when none is set); changes count only after {@link #setItemMeta}. */
  public ItemMeta getItemMeta() { return meta == null ? ItemMeta.create() : meta.clone(); }

  public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }

  @Override public ItemStack clone() {
    try {
      ItemStack s = (ItemStack) super.clone();
      s.meta = meta == null ? null : meta.clone();
      return s;
    } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
  }

  @Override public String toString() { return type + (meta == null ? "" : " " + meta); }
}
