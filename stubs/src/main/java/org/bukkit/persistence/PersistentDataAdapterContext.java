/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.persistence;

/** Context given to a {@link PersistentDataType}'s conversions. */
public interface PersistentDataAdapterContext {}
