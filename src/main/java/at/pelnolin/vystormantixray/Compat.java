/*
 * Reports which other anti-xray measures conflict with this plugin and which companion plugins are
 * present, each as a comma-separated string. Every plugin test goes through on(), so a plugin that
 * is installed but disabled counts as absent. Paper's own anti-xray is judged per world from its
 * controller name through paperState().
 */
package at.pelnolin.vystormantixray;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Detection of other anti-xray plugins and of the plugins this one works alongside. */
final class Compat {

    private Compat() {
    }

    /** Names of other anti-xray plugins that conflict with this one. */
    static final String[] OTHER_ANTI_XRAY = {"Orebfuscator", "RayTraceAntiXray", "AntiXray", "XRayHunter", "Hidden-Ores"};

    /** The report's name for a Paper anti-xray controller; null or "unknown" gives "paper-unknown". */
    static String paperState(String controller) {
        // A null controller is caught here before any string test, so the checks below never see
        // null.
        if (controller == null || controller.equals("unknown")) {
            return "paper-unknown";
        }
        // The substring test runs before the exact "off" names, so any controller name containing
        // "AntiXray" is reported as on.
        if (controller.contains("AntiXray")) {
            return "paper-on";
        }
        // Only these two exact names count as off; any other name falls back to "paper-unknown".
        return controller.equals("none") || controller.equals("ChunkPacketBlockController") ? "paper-off" : "paper-unknown";
    }

    /** Names of the detected conflicts, comma separated. */
    static String conflicts(FullMode plugin) {
        List<String> out = new ArrayList<>();
        for (String name : OTHER_ANTI_XRAY) {
            if (on(name)) {
                out.add(name);
            }
        }
        // Paper's anti-xray is a conflict only in worlds this plugin protects, and each such world
        // adds its own entry.
        for (World world : Bukkit.getWorlds()) {
            if (plugin.settings.protects(world.getName()) && paperState(plugin.paperAntiXray(world)).equals("paper-on")) {
                out.add("Paper anticheat.anti-xray (" + world.getName() + ")");
            }
        }
        return String.join(", ", out);
    }

    /** For the compat report only, not a conflict: the detected plugins this one works with. */
    static String integrations(FullMode plugin, CommandSender sender) {
        List<String> out = new ArrayList<>();
        if (on("ProtocolLib")) {
            out.add(plugin.lang().plain(sender, "compat-protocol"));
        }
        if (on("ViaVersion")) {
            out.add(plugin.lang().plain(sender, "compat-via"));
        }
        // FastAsyncWorldEdit is tested first, so only one edits entry appears when both plugins
        // are enabled.
        if (on("FastAsyncWorldEdit")) {
            out.add(plugin.lang().plain(sender, "compat-edits", "plugin", "FastAsyncWorldEdit"));
        } else if (on("WorldEdit")) {
            out.add(plugin.lang().plain(sender, "compat-edits", "plugin", "WorldEdit"));
        }
        if (on("Chunky")) {
            out.add(plugin.lang().plain(sender, "compat-chunky"));
        }
        return String.join(", ", out);
    }

    /**
     * True only when the plugin is loaded and also enabled.
     */
    private static boolean on(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        return p != null && p.isEnabled();
    }

}
