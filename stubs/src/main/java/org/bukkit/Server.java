/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server. */
public interface Server {
  String getName();
  String getBukkitVersion();
  List<World> getWorlds();
  World getWorld(UUID id);
  World getWorld(String name);
  Collection<? extends Player> getOnlinePlayers();
  Player getPlayer(UUID id);
  Player getPlayerExact(String name);
  Entity getEntity(UUID id);
  PluginManager getPluginManager();
  BukkitScheduler getScheduler();
  ServicesManager getServicesManager();
  ConsoleCommandSender getConsoleSender();
  int getViewDistance();
  CommandMap getCommandMap();
  boolean dispatchCommand(CommandSender sender, String line);
  Inventory createInventory(InventoryHolder holder, int size, Component title);
  boolean isPrimaryThread();
  java.util.logging.Logger getLogger();
}
