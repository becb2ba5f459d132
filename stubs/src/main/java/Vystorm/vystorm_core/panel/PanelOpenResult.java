/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

/** How {@link Panels#open} showed a page: as a panel, through the owner's fallback, or not at all. */
public enum PanelOpenResult { PANEL, FALLBACK, NONE }
