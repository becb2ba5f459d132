/*
 * Bukkit entry point that creates a FullMode on enable and hands its onDisable to Bukkit's
 * disable, running it at most once.
 */
package at.pelnolin.vystormantixray;

import org.bukkit.plugin.java.JavaPlugin;

/** Bukkit entry point; hands the work to {@link FullMode}. */
public final class AntiXrayPlugin extends JavaPlugin {
  static final String MIN_CORE = "0.71.0";

  private Runnable stopFullMode;

  @Override public void onEnable() {
    FullMode full = new FullMode(this);
    // Stored before enabling, so a later onDisable still reaches FullMode even if its onEnable
    // throws part way.
    stopFullMode = full::onDisable;
    full.onEnable();
  }

  @Override public void onDisable() {
    if (stopFullMode != null) {
      stopFullMode.run();
      stopFullMode = null;
    }
  }
}
