/* Stand-in for Vystorm Core's update check, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/** The update check; this stand-in contacts nothing and says so. */
public final class Updates {
  private final Logger log;

  Updates(Logger log) {
    this.log = log;
  }

  public void spigot(Plugin owner, int resourceId) {
    log.info("Update check for " + owner.getName() + " " + owner.getDescription().getVersion()
        + " (Spigot resource " + resourceId + ") skipped: this Core is a stand-in and contacts nothing.");
  }
}
