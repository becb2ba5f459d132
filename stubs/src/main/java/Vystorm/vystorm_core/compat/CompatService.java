/* Stand-in for Vystorm Core's platform adapter, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.compat;

import Vystorm.vystorm_core.VystormCore;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Core's compatibility layer; {@link #platform()} adapts inventory items to the running server. */
public final class CompatService {
  private final Platform platform = new Platform();

  public CompatService(VystormCore core) {}

  public Platform platform() { return platform; }

  public void stop() {}

  /** Inventory and item calls as this (Paper) server takes them. */
  public static final class Platform {
    Platform() {}

    /** A chest inventory whose {@code getHolder()} is the given holder. */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
      return Bukkit.createInventory(holder, size, title);
    }

    /** Gets the item's meta, applies the edit and sets the meta back. */
    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
      ItemMeta meta = item.getItemMeta();
      edit.accept(meta);
      item.setItemMeta(meta);
    }

    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }

    public void lore(ItemMeta meta, List<Component> lines) { meta.lore(lines); }
  }
}
