/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit.entity;

import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;

/** An entity of a level; equal to another wrapper of the same entity. */
public class CraftEntity implements org.bukkit.entity.Entity {
  private final CraftWorld world;
  private final Entity handle;

  /** {@code world} may be null when a subclass answers {@link #getWorld()} itself. */
  public CraftEntity(CraftWorld world, Entity handle) { this.world = world; this.handle = handle; }

  public Entity getHandle() { return handle; }

  @Override public Location getLocation() { return new Location(getWorld(), handle.getX(), handle.getY(), handle.getZ()); }
  @Override public World getWorld() { return world; }
  @Override public UUID getUniqueId() { return handle.getUUID(); }
  @Override public int getEntityId() { return handle.getId(); }
  @Override public String getName() { return handle.type(); }
  @Override public List<org.bukkit.entity.Entity> getNearbyEntities(double x, double y, double z) { return nearby(this, x, y, z); }

  /** The entities (players included) of the entity's world within the box around it, itself excluded. */
  static List<org.bukkit.entity.Entity> nearby(org.bukkit.entity.Entity self, double dx, double dy, double dz) {
    Location l = self.getLocation();
    return self.getWorld().getEntities().stream().filter(e -> !e.equals(self)).filter(e -> {
      Location o = e.getLocation();
      return Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz;
    }).toList();
  }

  @Override public boolean equals(Object o) { return o instanceof CraftEntity e && e.handle == handle; }
  @Override public int hashCode() { return handle.hashCode(); }
  @Override public String toString() { return "CraftEntity{" + handle + "}"; }
}
