/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items of one material, with its meta. */
public class ItemStack implements Cloneable {
  private Material type;
  private int amount;
  private ItemMeta meta;

  public ItemStack(Material type) { this(type, 1); }

  public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

  public Material getType() { return type; }
  public void setType(Material t) { type = t; }
  public int getAmount() { return amount; }
  public void setAmount(int a) { amount = a; }
  public boolean hasItemMeta() { return meta != null; }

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

  @Override public String toString() { return type + (amount == 1 ? "" : " x" + amount) + (meta == null ? "" : " " + meta); }
}
