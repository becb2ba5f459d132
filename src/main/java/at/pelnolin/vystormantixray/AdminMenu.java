/*
 * Builds the anti-xray admin and personal pages on Vystorm Core's panel system, and a 54-slot
 * chest inventory as their fallback. register must run first. It registers both page specs, the
 * admin module and the listener for chest clicks, and tries the players view, recording success in
 * the players flag. render, openPlayers and the chest admin page all read that flag. Every page
 * reads the plugin's live state (offReason, settings, see) when it is built, and rebuilds after
 * each change instead of keeping its own copy. World switches from both the panel and the chest go
 * through changeWorld.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/** The anti-xray pages in Vystorm Core's panel system. */
final class AdminMenu {
  private final FullMode plugin;
  private final Panels panels;
  /**
   * Set only by register, once PlayersMenu registered without throwing; it stays false on a Core
   * without the "panel-fallback-context" capability.
   */
  private boolean players;

  AdminMenu(FullMode plugin, PanelsInterface part) {
    this.plugin = plugin;
    // Panels scoped to the owning plugin; the ids "admin", "personal" and "players" are registered
    // and opened in this scope.
    this.panels = part.of(plugin.owner);
  }

  /** Register the pages, the admin module and the chest click listener. */
  void register() {
    // The access check runs per player and also fails once the owner plugin is disabled, so a
    // disabled plugin's pages are refused.
    panels.register("admin", PanelSpec.builder(plugin.lang().ref("menu.title"))
        .access(p -> plugin.owner.isEnabled() && p.hasPermission("vystormantixray.admin"))
        .dialogFallback(true).render(this::render).fallback(p -> Chest.open(plugin, p)).build());
    // Only the personal page is listed in the world menu category. It holds just the own-view
    // toggle and a back button to the player hub.
    panels.register("personal", PanelSpec.builder(plugin.lang().ref("menu.see"))
        .access(p -> plugin.owner.isEnabled() && p.hasPermission("vystormantixray.see"))
        .menu(MenuCategory.WORLD, Material.SPYGLASS, plugin.lang().ref("menu.see"))
        .dialogFallback(true).render(ctx -> Panel.page(plugin.lang().ref("menu.title"))
            .children(seeToggle(ctx.player()), Ui.button("back").label(plugin.lang().ref("menu.hub"))
                .onClick(a -> { hub(a.player(), false); return Result.ok(); }))).fallback(
            p -> Chest.personal(plugin, p)).build());
    plugin.core().admin().register(plugin.owner,
        new AdminModule("antixray", "Anti-Xray", plugin.owner.getName(), "antixray",
            "vystormantixray.admin", "antixray menu", java.util.List.of()));
    // A single listener serves every Chest; it recognises them by their inventory holder.
    plugin.owner.getServer().getPluginManager().registerEvents(new Chest.Clicks(), plugin.owner);
    // LinkageError is caught as well, so a Core that lacks what PlayersMenu needs leaves the flag
    // false and only logs at fine level instead of failing the whole registration.
    try {
      if (CoreApi.has("panel-fallback-context")) {
        new PlayersMenu(plugin, this).register(panels);
        players = true;
      }
    } catch (RuntimeException | LinkageError failure) {
      plugin.owner.getLogger().fine("Players view not registered: " + failure);
    }
  }

  /** Whether the players view was registered on this Core runtime. */
  boolean players() { return players; }

  /** Open the players view, if this runtime brought one. */
  boolean openPlayers(Player p) {
    if (!players) return false;
    var r = panels.open(p, "players");
    // Both null and NONE count as not opened, so callers get false in either case.
    return r != null && r != PanelOpenResult.NONE;
  }

  /** Open the page that matches the sender's permissions. */
  boolean open(Player p) {
    // A player with the admin permission always gets the admin page, which adds the own-view
    // toggle itself when the see permission is held too.
    var r = panels.open(p, p.hasPermission("vystormantixray.admin") ? "admin" : "personal");
    return r != null && r != PanelOpenResult.NONE;
  }

  private static void hub(Player p, boolean admin) {
    // Runs the hub command as the player: "vadmin" from the chest admin navigation, "vmenu" from
    // the personal page and the personal chest.
    p.performCommand(admin ? "vadmin" : "vmenu");
  }

  /** The own-view toggle, shared by the personal and the admin page. */
  private Ui.Toggle seeToggle(Player p) {
    // The value and the remaining-time description are read when the page is rendered; refresh
    // after a change rebuilds them from the new state.
    return Ui.toggle("see", plugin.lang().ref("menu.see"))
        .description(seeLine(plugin, p)).value(plugin.see.has(p.getUniqueId()))
        .onChange((a, given) -> {
          Boolean v = (Boolean) given;
          plugin.see(a.player(), v ? "on" : "off", null);
          a.refresh();
          return Result.ok();
        });
  }

  /**
   * Toggle one world, asking for confirmation first when the plugin
   * reports it as the last one. {@code back} reopens the page the toggle
   * came from.
   */
  void changeWorld(Player p, String world, boolean on, java.lang.Runnable back) {
    // Permission is checked here and again inside apply, because a confirmation can be answered
    // later, after the permission was taken away.
    if (!p.hasPermission("vystormantixray.admin")) {
      plugin.lang().send(p, "admin-denied");
      return;
    }
    // apply always ends with back, so the caller's page is reopened even when the permission was
    // lost in the meantime.
    var apply = (java.lang.Runnable) () -> {
      if (p.hasPermission("vystormantixray.admin")) plugin.world(p, world, on ? "on" : "off", true);
      back.run();
    };
    // Only when lastWorld reports true does a dialog appear: confirming runs apply, cancelling
    // runs back, and the last argument rechecks the permission of whoever answers. In every other
    // case the change is applied at once.
    if (plugin.lastWorld(world, on)) {
      plugin.core().dialogs().confirm(plugin.owner, p, plugin.lang().plain(p, "menu.worlds"),
          plugin.lang().plain(p, "last-world", "world", world), apply, back,
          q -> q.hasPermission("vystormantixray.admin"));
    } else apply.run();
  }

  /** The admin page: status, switches and worlds. */
  Panel render(PanelContext ctx) {
    Player p = ctx.player();
    Lang lang = plugin.lang();
    Ui.Section status = Ui.section(lang.ref("menu.status"));
    // One text node per status line, in the order statusLines returns them.
    for (String line : plugin.statusLines(p)) status.child(Ui.text(line));
    // While offReason is non-null, protection is shown as off whatever the setting says, and its
    // description becomes this player's diagnosis.
    Ui.Section main = Ui.section(lang.ref("menu.switches")).list()
        .child(Ui.toggle("protection", lang.ref("switch-names.protection"))
            .description(plugin.offReason() == null ? lang.ref("switches.protection")
                : plugin.diagnosis(p))
            .value(plugin.offReason() == null && plugin.settings.protection())
            .onChange((a, given) -> {
              Boolean v = (Boolean) given;
              // Switching on is refused with the diagnosis while offReason is set; switching off
              // is always passed through.
              if (v && plugin.offReason() != null) return Result.error(plugin.diagnosis(p));
              plugin.setProtection(v);
              a.refresh();
              return Result.ok();
            }));
    if (p.hasPermission("vystormantixray.see")) main.child(seeToggle(p));
    Ui.Section worlds = Ui.section(lang.ref("menu.worlds")).list();
    for (World w : Bukkit.getWorlds()) {
      // Toggle ids are "w-" plus the world name. A world shows as on only when protection as a
      // whole is effective and the world itself is protected.
      worlds.child(Ui.toggle("w-" + w.getName(), w.getName())
          .value(plugin.offReason() == null && plugin.settings.protection()
              && plugin.settings.protects(w.getName()))
          .onChange((a, given) -> {
            Boolean v = (Boolean) given;
            // After the change or the cancel, open picks the page again by permission instead of
            // returning straight to this panel.
            changeWorld(a.player(), w.getName(), v, () -> open(a.player()));
            return Result.ok();
          }));
    }
    // The button exists only when the players view was registered, so it never navigates to a page
    // id that is absent.
    if (players) {
      main.child(Ui.button("players").label(lang.ref("menu.players"))
          .tooltip(lang.ref("menu.players-desc")).navigate("players", ""));
    }
    return Panel.page(lang.ref("menu.title")).icon(Ui.item(Material.DEEPSLATE)).size(Panel.Size.LARGE)
        .children(status, main, worlds);
  }

  /** The remaining time of a personal view, as display text. */
  static String seeLine(FullMode plugin, Player p) {
    Lang lang = plugin.lang();
    if (!plugin.see.has(p.getUniqueId())) return lang.plain(p, "menu.see-off");
    // A negative result is shown as "no limit"; otherwise the number of minutes is filled into the
    // menu.see-on text.
    int left = plugin.see.minutesLeft(p.getUniqueId(), System.currentTimeMillis(), plugin.settings.seeMaxMinutes());
    return left < 0 ? lang.plain(p, "menu.see-on-no-limit")
        : lang.plain(p, "menu.see-on", "minutes", left);
  }

  /** Chest inventory used as the panels' fallback. */
  static final class Chest implements InventoryHolder {
    /**
     * Shared by all chest pages. It cancels every click and drag in them, and runs an action only
     * for a click in the chest's own slots.
     */
    static final class Clicks implements Listener {
      @EventHandler public void click(InventoryClickEvent e) {
        // Every click in a Chest view is cancelled, including clicks in the player's own inventory
        // below it, so no item can be moved in or out.
        if (!(e.getInventory().getHolder() instanceof Chest c)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) || e.getClickedInventory() != e.getInventory()) return;
        // Only clicks in the top inventory reach this point, so the raw slot is the chest slot
        // that put used as the key.
        var action = c.actions.get(e.getRawSlot());
        if (action == null) return;
        // The action runs as a task rather than inside the event. When it runs it checks again
        // that the player is online and still looking at this very Chest, so a closed or replaced
        // view never runs a stale action.
        c.plugin.core().tasks().of(c.plugin.owner, "antixray-menu").now(() -> {
          if (p.isOnline() && p.getOpenInventory().getTopInventory().getHolder() == c) c.run(p, action);
        });
      }

      @EventHandler public void drag(InventoryDragEvent e) {
        // Drags raise their own event rather than a click event, so they are cancelled separately.
        if (e.getInventory().getHolder() instanceof Chest) e.setCancelled(true);
      }
    }

    private void run(Player p, java.util.function.Consumer<Player> action) {
      // The page's permission is checked at click time: a player without it has the chest closed
      // and gets the denial message that matches the page.
      if (!p.hasPermission(permission)) {
        p.closeInventory();
        plugin.lang().send(p,
            permission.equals("vystormantixray.admin") ? "admin-denied" : "self-denied");
        return;
      }
      action.accept(p);
    }

    /**
     * Slot to action. Slots put with a null action are for display only. Each rebuild creates a
     * new Chest, so a map never outlives its inventory.
     */
    private final java.util.Map<Integer, java.util.function.Consumer<Player>> actions = new java.util.HashMap<>();
    private org.bukkit.inventory.Inventory inventory;
    /**
     * Admin pages keep this default; personal switches it to the see permission.
     */
    private String permission = "vystormantixray.admin";
    private FullMode plugin;

    @Override public org.bukkit.inventory.Inventory getInventory() { return inventory; }

    /** The chest version of the personal page. */
    static void personal(FullMode plugin, Player p) {
      Lang lang = plugin.lang();
      Chest c = create(plugin, p, lang.component(p, "menu.title"));
      c.permission = "vystormantixray.see";
      // Toggling rebuilds a whole new personal chest, so the item's lore shows the new remaining
      // time.
      c.put(plugin, 13, Material.SPYGLASS, lang.component(p, "menu.see"),
          java.util.List.of(seeLine(plugin, p)), q -> {
            plugin.see(q, plugin.see.has(q.getUniqueId()) ? "off" : "on", null);
            personal(plugin, q);
          });
      navigation(plugin, c, p, false);
      c.show(p);
    }

    /** Bottom row: back to the hub and close. */
    static void navigation(FullMode plugin, Chest c, Player p, boolean admin) {
      // Slots 45 and 53 are the first and last slots of the sixth row.
      c.put(plugin, 45, Material.ARROW, plugin.lang().component(p, "menu.hub"), java.util.List.of(),
          q -> hub(q, admin));
      c.put(plugin, 53, Material.BARRIER, plugin.lang().component(p, "menu.close"),
          java.util.List.of(), HumanEntity::closeInventory);
    }

    /** The chest version of the admin page. */
    static void open(FullMode plugin, Player p) { open(plugin, p, 0); }

    /** The chest version of the admin page, showing {@code requestedPage} of all worlds. */
    static void open(FullMode plugin, Player p, int requestedPage) {
      Lang lang = plugin.lang();
      Chest c = create(plugin, p, lang.component(p, "menu.title"));
      java.util.List<String> lines = plugin.statusLines(p);
      // The first status line becomes the book's name and the rest become its lore. Math.min keeps
      // subList valid for an empty list: size 0 gives subList(0, 0) and an empty name.
      c.put(plugin, 4, Material.BOOK, Component.text(lines.isEmpty() ? "" : lines.get(0)),
          lines.subList(Math.min(1, lines.size()), lines.size()), null);
      // on is captured when the page is built, so a click switches to the opposite of what was
      // shown and then reopens the same world page.
      boolean on = plugin.offReason() == null && plugin.settings.protection();
      c.put(plugin, 10, on ? Material.LIME_DYE : Material.GRAY_DYE,
          lang.component(p, on ? "menu.chest-on" : "menu.chest-off"),
          java.util.List.of(plugin.offReason() == null ? lang.plain(p, "switches.protection")
              : plugin.diagnosis(p)), q -> {
            if (on) plugin.switchOff(q);
            else plugin.switchOn(q);
            open(plugin, q, requestedPage);
          });
      // The player head appears only when the menu exists and the players view was registered;
      // openPlayers' result is not used here.
      if (plugin.menu() != null && plugin.menu().players()) {
        c.put(plugin, 14, Material.PLAYER_HEAD, lang.component(p, "menu.players"),
            java.util.List.of(lang.plain(p, "menu.players-desc")),
            q -> plugin.menu().openPlayers(q));
      }
      if (p.hasPermission("vystormantixray.see")) {
        boolean seeing = plugin.see.has(p.getUniqueId());
        c.put(plugin, 12, seeing ? Material.SPYGLASS : Material.STONE,
            lang.component(p, seeing ? "menu.chest-see-on" : "menu.chest-see-off"),
            java.util.List.of(seeLine(plugin, p)), q -> {
              plugin.see(q, plugin.see.has(q.getUniqueId()) ? "off" : "on", null);
              open(plugin, q, requestedPage);
            });
      }
      // The world area of the page (third row).
      int slot = 19;
      // Seven world slots, starting at 19. From here on, navigation uses page.index() rather than
      // requestedPage.
      var page = MenuPage.of(Bukkit.getWorlds(), 7, requestedPage);
      for (World w : page.items()) {
        boolean prot = plugin.offReason() == null && plugin.settings.protection()
            && plugin.settings.protects(w.getName());
        // Clicking asks changeWorld for the opposite of the shown state, and afterwards reopens
        // the same world page.
        c.put(plugin, slot++, prot ? Material.DEEPSLATE : Material.GLASS, Component.text(w.getName()),
            java.util.List.of(lang.plain(p, prot ? "status.protected" : "status.unprotected")),
            q -> plugin.menu().changeWorld(q, w.getName(), !prot, () -> open(plugin, q, page.index())));
      }
      navigation(plugin, c, p, true);
      String label = page.label();
      // Previous arrow at 37, page label at 40, next arrow at 43. Each arrow appears only when a
      // page exists on that side.
      if (page.index() > 0) {
        c.put(plugin, 37, Material.ARROW, Component.text("← " + label), java.util.List.of(),
            q -> open(plugin, q, page.index() - 1));
      }
      c.put(plugin, 40, Material.MAP, Component.text(label), java.util.List.of(), null);
      if (page.index() + 1 < page.count()) {
        c.put(plugin, 43, Material.ARROW, Component.text(label + " →"), java.util.List.of(),
            q -> open(plugin, q, page.index() + 1));
      }
      c.show(p);
    }

    /** A 54-slot chest from Vystorm Core's platform layer. */
    static Chest create(FullMode plugin, Player p, Component title) {
      Chest c = new Chest();
      c.plugin = plugin;
      // The Chest is the inventory's holder, which is how Clicks and the task's recheck recognise
      // it.
      c.inventory = plugin.core().compat().platform().createInventory(c, 54, title);
      return c;
    }

    void show(Player p) { p.openInventory(inventory); }

    void put(FullMode plugin, int slot, Material m, Component name,
        java.util.List<String> lore, java.util.function.Consumer<Player> action) {
      var platform = plugin.core().compat().platform();
      org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(m);
      java.util.List<Component> l = new java.util.ArrayList<>();
      // Name and lore are made non-italic unless a decoration is already set, because item names
      // and lore otherwise render in italics.
      for (String s : lore) l.add(Component.text(s)
          .decorationIfAbsent(net.kyori.adventure.text.format.TextDecoration.ITALIC,
              net.kyori.adventure.text.format.TextDecoration.State.FALSE));
      platform.editMeta(item, meta -> {
        platform.displayName(meta,
            name.decorationIfAbsent(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                net.kyori.adventure.text.format.TextDecoration.State.FALSE));
        platform.lore(meta, l);
      });
      inventory.setItem(slot, item);
      // Slots with a null action add no entry to the map.
      if (action != null) actions.put(slot, action);
    }
  }
}
