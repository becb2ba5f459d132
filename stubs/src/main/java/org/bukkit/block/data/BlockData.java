/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.block.data;

/** A block state. */
public interface BlockData {}
