/* Stand-in for Vystorm Core's admin-hub entry, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

/** One plug-in's entry in the admin hub: shown to holders of {@code permission}, runs {@code openCommand}. */
public record AdminModule(String id, String title, String pluginName, String command, String permission,
    String openCommand, List<String> extra) {}
