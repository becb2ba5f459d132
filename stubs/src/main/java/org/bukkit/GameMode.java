/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit;

/** A player's game mode. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
