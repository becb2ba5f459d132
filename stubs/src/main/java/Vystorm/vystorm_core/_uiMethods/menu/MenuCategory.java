/* Stand-in for Vystorm Core's player menu categories, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.menu;

/** The groups of Core's player menu (/vmenu), listed in this order. */
public enum MenuCategory { WORLD }
