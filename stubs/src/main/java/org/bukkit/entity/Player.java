/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;

/** A connected player. */
public interface Player extends HumanEntity, CommandSender, PersistentDataHolder {
  @Override String getName();
  boolean isOnline();
  void kickPlayer(String message);
  void hideEntity(Plugin plugin, Entity entity);
  void showEntity(Plugin plugin, Entity entity);
  boolean canSee(Player player);
  /** Keys (x in the low 32 bits, z in the high ones) of the chunks sent to this player's client. */
  Set<Long> getSentChunkKeys();
  boolean performCommand(String command);
  void sendActionBar(String message);
}
