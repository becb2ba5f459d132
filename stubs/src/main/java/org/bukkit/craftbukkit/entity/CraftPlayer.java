/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/** A connected player over a {@link ServerPlayer}; what he is sent is printed as {@code [name] text}. */
public final class CraftPlayer extends CraftEntity implements Player {
  private final CraftServer server;
  private final ServerPlayer handle;
  private final boolean legacy;
  private final CraftInventory inventory, crafting;
  private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
  private volatile boolean op, online = true;
  private volatile GameMode mode = GameMode.SURVIVAL;
  private volatile InventoryView open;

  public CraftPlayer(CraftServer server, ServerPlayer handle, boolean op, boolean legacy) {
    super(null, handle);
    this.server = server; this.handle = handle; this.op = op; this.legacy = legacy;
    inventory = new CraftInventory(this, 36, Component.text("Inventory"));
    crafting = new CraftInventory(this, 5, Component.text("Crafting"));
  }

  /** The internal player (reached by the plug-in through reflection). */
  @Override public ServerPlayer getHandle() { return handle; }

  /** Whether his client is an old one without panels (Core then falls back to chests). */
  public boolean isLegacy() { return legacy; }

  /** Marks him gone (the server calls this when he quits). */
  public void markOffline() { online = false; }

  @Override public CraftWorld getWorld() { return server.world(handle.level()); }
  @Override public Location getLocation() { return new Location(getWorld(), handle.getX(), handle.getY(), handle.getZ(), handle.yaw(), handle.pitch()); }
  @Override public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
  @Override public double getEyeHeight() { return 1.62; }
  @Override public String getName() { return handle.name(); }
  @Override public boolean isOnline() { return online; }
  @Override public CraftServer getServer() { return server; }

  @Override public void sendMessage(String message) { Console.print("[" + getName() + "] " + message); }
  @Override public void sendActionBar(String message) { Console.print("[" + getName() + " action bar] " + message); }

  /** Prints the kick and lets him go. */
  @Override public void kickPlayer(String message) {
    if (!online) return;
    Console.print("[" + getName() + " kicked] " + message);
    server.quit(this);
  }

  /** A grant or denial set for him, else the declared default, else whether he is an operator. */
  @Override public boolean hasPermission(String node) {
    Boolean g = server.grantOf(getName(), node);
    if (g != null) return g;
    PermissionDefault d = server.getPluginManager().permissionDefault(node);
    return d != null ? d.getValue(op) : op;
  }

  /** Set when granted or denied for him, or when a declared default gives it to him. */
  @Override public boolean isPermissionSet(String node) {
    if (server.grantOf(getName(), node) != null) return true;
    PermissionDefault d = server.getPluginManager().permissionDefault(node);
    return d != null && d.getValue(op);
  }

  @Override public void hideEntity(Plugin plugin, Entity entity) {
    if (entity.equals(this) || !hidden.add(entity.getUniqueId())) return;
    if (entity instanceof CraftEntity e) handle.hideEntity(e.getHandle());
  }

  @Override public void showEntity(Plugin plugin, Entity entity) {
    if (hidden.remove(entity.getUniqueId()) && entity instanceof CraftEntity e) handle.showEntity(e.getHandle());
  }

  @Override public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
  @Override public Set<Long> getSentChunkKeys() { return Set.copyOf(handle.sentChunkKeys()); }
  @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

  /** Teleports him (the event may cancel or change it); a new world fires PlayerChangedWorldEvent. */
  public boolean teleport(Location to) {
    CraftWorld from = getWorld();
    var e = new PlayerTeleportEvent(this, to.clone());
    server.getPluginManager().callEvent(e);
    Location d = e.getTo();
    if (e.isCancelled() || d == null) return false;
    CraftWorld w = d.getWorld() == null ? from : (CraftWorld) d.getWorld();
    handle.teleport(w.getHandle(), d.getX(), d.getY(), d.getZ(), d.getYaw(), d.getPitch());
    if (w != from) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
    return true;
  }

  @Override public GameMode getGameMode() { return mode; }
  @Override public void setGameMode(GameMode m) { mode = m; }
  @Override public CraftInventory getInventory() { return inventory; }

  /** Opens the inventory over his own and prints it with its items. */
  @Override public InventoryView openInventory(Inventory top) {
    open = new CraftInventoryView(top, inventory, this);
    List<String> lines = ((CraftInventory) top).describe();
    Console.print("[" + getName() + " chest] " + lines.get(0));
    lines.subList(1, lines.size()).forEach(Console::print);
    return open;
  }

  /** The open view; with none, his crafting grid over his inventory. */
  @Override public InventoryView getOpenInventory() { InventoryView v = open; return v != null ? v : new CraftInventoryView(crafting, inventory, this); }

  @Override public void closeInventory() {
    if (open == null) return;
    open = null;
    Console.print("[" + getName() + " chest closed]");
  }

  @Override public PersistentDataContainer getPersistentDataContainer() { return server.playerData(getUniqueId()); }
  @Override public String toString() { return "CraftPlayer{name=" + getName() + "}"; }
}
