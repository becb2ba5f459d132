/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

/** A key/value store per player and page that outlives refreshes and redraws. */
public interface PanelSession {
  Object get(String key);

  void put(String key, Object value);

  void remove(String key);
}
