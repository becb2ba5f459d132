/*
 * Lists the plugin's on/off switches. Each one reads its own boolean from configuration, with a
 * fallback, and derives its message keys from its constant name.
 */
package at.pelnolin.vystormantixray;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/** The switches that can be turned on and off, with their config path and default. */
enum Feature {
    PROTECTION("protection.enabled", false),
    ENTITIES("entities.enabled", true),
    /**
     * Message keys come from the lowercased name with underscores turned into dashes: STUCK_CHECK
     * gives switch-names.stuck-check and switches.stuck-check.
     */
    STUCK_CHECK("stuck-check.enabled", true),
    SEEN_MEMORY("memory.enabled", true);

    final String path;
    final boolean defaultOn;

    Feature(String path, boolean defaultOn) { this.path = path; this.defaultOn = defaultOn; }

    /** Message key of the switch's name. */
    String label() { return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-'); }

    /** Message key of the switch's explanation. */
    String description() { return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-'); }

    /**
     * A missing section and a missing path both fall back to the default.
     */
    boolean on(ConfigurationSection config) {
        return config == null ? defaultOn : config.getBoolean(path, defaultOn);
    }
}
