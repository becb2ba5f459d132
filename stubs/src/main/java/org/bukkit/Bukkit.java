/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running {@link Server}. */
public final class Bukkit {
  /**
   * Holds whatever setServer was last given, so a later call replaces the server, unlike Bukkit,
   * which throws when the server is already set.
   */
  private static Server server;

  private Bukkit() {}

  public static Server getServer() { return server; }

  /** Sets the running server; called once by the server implementation. */
  public static void setServer(Server s) { server = s; }

  public static String getName() { return server.getName(); }
  public static String getBukkitVersion() { return server.getBukkitVersion(); }
  public static List<World> getWorlds() { return server.getWorlds(); }
  public static World getWorld(UUID id) { return server.getWorld(id); }
  public static World getWorld(String name) { return server.getWorld(name); }
  public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
  public static Player getPlayer(UUID id) { return server.getPlayer(id); }
  public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
  public static Entity getEntity(UUID id) { return server.getEntity(id); }
  public static PluginManager getPluginManager() { return server.getPluginManager(); }
  public static BukkitScheduler getScheduler() { return server.getScheduler(); }
  public static ServicesManager getServicesManager() { return server.getServicesManager(); }
  public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
  public static int getViewDistance() { return server.getViewDistance(); }
  public static CommandMap getCommandMap() { return server.getCommandMap(); }
  public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
    return server.createInventory(holder, size, title);
  }
  public static java.util.logging.Logger getLogger() { return server.getLogger(); }
}
