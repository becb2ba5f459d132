/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Text;
import org.bukkit.entity.Player;

/** What a page's render function gets. */
public interface PanelContext {
  Player player();

  PanelSession session();

  /** The owner's language key with placeholders, as text for this viewer. */
  Text text(String key, Object... nameValue);
}
