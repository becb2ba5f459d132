/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.plugin;

/** The rank of a service provider. */
public enum ServicePriority { Normal }
