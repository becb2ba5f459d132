/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

/** What a page's chest fallback gets: the same session as the page. */
public interface FallbackContext {
  PanelSession session();
}
