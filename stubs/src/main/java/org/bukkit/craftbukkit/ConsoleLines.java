/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;

/** The server's own console lines: stop, join, quit, as, perm, tp, gamemode, break, place, explode, click. */
final class ConsoleLines {
  private ConsoleLines() {}

  static void register(CraftServer s) {
    Console.register("stop", a -> s.stop());
    Console.register("join", a -> {
      if (s.getPlayerExact(a[0]) != null) { Console.print(a[0] + " is already online"); return; }
      List<String> flags = Arrays.asList(a).subList(1, a.length);
      s.join(a[0], flags.contains("op"), flags.contains("legacy"));
    });
    Console.register("quit", a -> s.quit(player(s, a[0])));
    Console.register("as", a -> {
      String line = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
      player(s, a[0]).performCommand(line.startsWith("/") ? line.substring(1) : line);
    });
    Console.register("perm", a -> {
      if (!a[2].equals("true") && !a[2].equals("false")) throw new IllegalArgumentException("usage: perm <name> <node> <true|false>");
      s.grant(a[0], a[1], Boolean.parseBoolean(a[2]));
      Console.print(a[1] + (a[2].equals("true") ? " granted to " : " denied to ") + a[0]);
    });
    Console.register("tp", a -> tp(s, a));
    Console.register("gamemode", a -> {
      CraftPlayer p = player(s, a[0]);
      GameMode m = Arrays.stream(GameMode.values()).filter(g -> g.name().equalsIgnoreCase(a[1])).findFirst()
          .orElseThrow(() -> new IllegalArgumentException("game modes: " + Arrays.toString(GameMode.values())));
      p.setGameMode(m);
      Console.print(p.getName() + " is now in " + p.getGameMode() + " mode");
    });
    Console.register("break", a -> breakBlock(s, player(s, a[0]), a));
    Console.register("place", a -> place(s, player(s, a[0]), a));
    Console.register("explode", a -> explode(s, a));
    Console.register("click", a -> click(s, player(s, a[0]), Integer.parseInt(a[1])));
  }

  private static CraftPlayer player(CraftServer s, String name) {
    if (s.getPlayerExact(name) instanceof CraftPlayer p) return p;
    throw new IllegalArgumentException("no player " + name + " online");
  }

  private static CraftWorld world(CraftServer s, String name) {
    if (s.getWorld(name) instanceof CraftWorld w) return w;
    throw new IllegalArgumentException("no world " + name);
  }

  /** {@code tp <name> <x> <y> <z> [yaw pitch] [world]}; without a look the current one is kept. */
  private static void tp(CraftServer s, String[] a) {
    CraftPlayer p = player(s, a[0]);
    Location now = p.getLocation();
    boolean look = a.length >= 6;
    CraftWorld w = a.length == 5 || a.length == 7 ? world(s, a[a.length - 1]) : p.getWorld();
    if (a.length < 4 || a.length > 7) throw new IllegalArgumentException("usage: tp <name> <x> <y> <z> [yaw pitch] [world]");
    Location to = new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
        look ? Float.parseFloat(a[4]) : now.getYaw(), look ? Float.parseFloat(a[5]) : now.getPitch());
    Console.print(p.teleport(to) ? "Teleported " + p.getName() + " to " + p.getLocation()
        : "Teleport of " + p.getName() + " was cancelled");
  }

  private static Block block(CraftWorld w, String[] a, int from) {
    return w.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
  }

  private static String at(Block b) { return b.getX() + " " + b.getY() + " " + b.getZ(); }

  /** {@code break <name> <x> <y> <z>} in his world: BlockBreakEvent, then air. */
  private static void breakBlock(CraftServer s, CraftPlayer p, String[] a) {
    Block b = block(p.getWorld(), a, 1);
    Material was = b.getType();
    if (b.isEmpty()) { Console.print("Nothing to break at " + at(b)); return; }
    // The event is built from the block alone, unlike Bukkit's BlockBreakEvent, whose constructor
    // also takes the player who breaks it.
    var e = new BlockBreakEvent(b);
    s.getPluginManager().callEvent(e);
    if (e.isCancelled()) { Console.print("Breaking " + was + " at " + at(b) + " was cancelled"); return; }
    b.setType(Material.AIR);
    Console.print(p.getName() + " broke " + was + " at " + at(b));
  }

  /** {@code place <name> <x> <y> <z> <block>} in his world: set, BlockPlaceEvent, put back if cancelled. */
  private static void place(CraftServer s, CraftPlayer p, String[] a) {
    Material m = Material.matchMaterial(a[4]);
    if (m == null || !m.isBlock()) throw new IllegalArgumentException("not a block: " + a[4]);
    Block b = block(p.getWorld(), a, 1);
    BlockData before = b.getBlockData();
    b.setType(m);
    // Only the placed block goes into the event, unlike Bukkit's BlockPlaceEvent, which also takes
    // the replaced block state, the block placed against, the item in hand and the player; the
    // earlier data is kept here in before instead.
    var e = new BlockPlaceEvent(b);
    s.getPluginManager().callEvent(e);
    if (e.isCancelled()) { b.setBlockData(before); Console.print("Placing " + m + " at " + at(b) + " was cancelled"); return; }
    Console.print(p.getName() + " placed " + m + " at " + at(b));
  }

  /** {@code explode <world> <x> <y> <z> <radius>}: EntityExplodeEvent with the non-air blocks in the sphere, then air. */
  private static void explode(CraftServer s, String[] a) {
    CraftWorld w = world(s, a[0]);
    double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]), r = Double.parseDouble(a[4]);
    List<Block> blocks = new ArrayList<>();
    int ri = (int) Math.ceil(r);
    for (int bx = (int) Math.floor(x) - ri; bx <= (int) Math.floor(x) + ri; bx++)
      for (int by = Math.max(w.getMinHeight(), (int) Math.floor(y) - ri); by <= Math.min(w.getMaxHeight() - 1, (int) Math.floor(y) + ri); by++)
        for (int bz = (int) Math.floor(z) - ri; bz <= (int) Math.floor(z) + ri; bz++) {
          double dx = bx + 0.5 - x, dy = by + 0.5 - y, dz = bz + 0.5 - z;
          if (dx * dx + dy * dy + dz * dz > r * r) continue;
          Block b = w.getBlockAt(bx, by, bz);
          if (!b.isEmpty()) blocks.add(b);
        }
    // No exploding entity or yield is given, unlike Bukkit's EntityExplodeEvent, whose constructor
    // takes both besides the location and the block list.
    var e = new EntityExplodeEvent(new Location(w, x, y, z), blocks);
    s.getPluginManager().callEvent(e);
    if (e.isCancelled()) { Console.print("Explosion at " + w.getName() + " " + x + " " + y + " " + z + " was cancelled"); return; }
    for (Block b : e.blockList()) b.setType(Material.AIR);
    Console.print("Explosion at " + w.getName() + " " + x + " " + y + " " + z + " removed " + e.blockList().size() + " blocks");
  }

  /** {@code click <name> <slot>}: InventoryClickEvent on the open view; unless cancelled the item is taken out. */
  private static void click(CraftServer s, CraftPlayer p, int slot) {
    var view = p.getOpenInventory();
    if (view.getTopInventory() == p.getInventory() || view.getTopInventory().getHolder() == p) {
      Console.print(p.getName() + " has no inventory open");
      return;
    }
    // The event gets only the view and the slot, unlike Bukkit's InventoryClickEvent, which also
    // takes the slot type, the click type and the action.
    var e = new InventoryClickEvent(view, slot);
    s.getPluginManager().callEvent(e);
    if (e.isCancelled()) { Console.print(p.getName() + " clicked slot " + slot + " (cancelled)"); return; }
    var inv = e.getClickedInventory();
    var item = inv == null ? null : inv.getItem(e.getSlot());
    if (item != null) inv.setItem(e.getSlot(), null);
    Console.print(p.getName() + " clicked slot " + slot + (item == null ? "" : " and took " + item));
  }
}
