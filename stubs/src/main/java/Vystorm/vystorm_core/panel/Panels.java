/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** One owner's pages, by id. */
public interface Panels {
  void register(String id, PanelSpec spec);

  /** Opens the page for the player after its access check; NONE when nothing was shown. */
  PanelOpenResult open(Player p, String id);
}
