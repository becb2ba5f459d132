/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import org.bukkit.plugin.Plugin;

/** Panel registries, one per owning plug-in. */
public interface PanelsInterface {
  Panels of(Plugin owner);
}
