/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.core;

/** The registries a registry-aware buffer carries; the stand-in's codecs need none (block states use the global table). */
public class RegistryAccess {}
