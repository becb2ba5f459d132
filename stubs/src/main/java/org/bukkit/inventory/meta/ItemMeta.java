/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;

/** An item's name and lore (Paper's component form). */
public interface ItemMeta extends Cloneable {
  void displayName(Component name);
  void lore(List<Component> lore);
  boolean hasLore();
  ItemMeta clone();

  /** A new empty meta. */
  static ItemMeta create() { return new Simple(); }

  /** The plain meta every item uses here. */
  final class Simple implements ItemMeta {
    private Component name;
    private List<Component> lore;

    @Override public void displayName(Component n) { name = n; }
    @Override public void lore(List<Component> l) { lore = l == null ? null : new ArrayList<>(l); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public Simple clone() { Simple s = new Simple(); s.name = name; s.lore = lore; return s; }

    @Override public String toString() {
      StringBuilder b = new StringBuilder();
      if (name != null) b.append('"').append(plain(name)).append('"');
      if (hasLore()) for (Component c : lore) b.append(" | ").append(plain(c));
      return b.toString().trim();
    }

    /** The text of a component tree, without styles. */
    public static String plain(Component c) {
      StringBuilder b = new StringBuilder();
      if (c instanceof net.kyori.adventure.text.TextComponent t) b.append(t.content());
      for (Component k : c.children()) b.append(plain(k));
      return b.toString();
    }
  }
}
