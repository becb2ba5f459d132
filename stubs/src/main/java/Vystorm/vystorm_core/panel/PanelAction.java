/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** What an action callback gets. */
public interface PanelAction {
  Player player();

  /** Renders the page again and shows it. */
  void refresh();

  PanelSession session();
}
