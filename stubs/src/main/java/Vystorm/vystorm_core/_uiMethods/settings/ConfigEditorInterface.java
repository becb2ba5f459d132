/* Stand-in for Vystorm Core's config editor interface, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

/** Lets Core edit a plug-in's config file; text parameters take a String or a Lang ref. */
public interface ConfigEditorInterface {
  /** The editable file in the owner's data folder and what runs after a change was saved. */
  void register(Plugin owner, String fileName, Runnable afterSave);

  /** Shows a boolean path as an on/off switch. */
  void feature(Plugin owner, String booleanPath, Object name, Object description);

  /** Names and describes another path. */
  void label(Plugin owner, String path, Object name, Object description);
}
