/*
 * Checks whether the server may run the plugin. It detects the server type by probing for known
 * config classes without initializing them, and takes the Minecraft version from the Bukkit
 * version string up to its first dash. check combines the two into either null or a refusal
 * message, and describe builds a display name from the same detection.
 */
package at.pelnolin.vystormantixray.platform;

import java.util.Locale;

import org.bukkit.Bukkit;

/**
 * What this server is and whether the plugin may run on it: Paper, Purpur or Spigot on
 * Minecraft 26.2 and newer 26.x.
 */
public final class Platform {
    /** The one supported combination, kept beside the check and its messages. */
    public static final String SUPPORTED = "this version runs on Paper, Purpur and Spigot 26.2 and newer 26.x only";

    private Platform() {}

    public enum Kind { PAPER, SPIGOT, OTHER }

    /** The running version without anything from the first dash on. */
    static String minecraft() {
        String v = Bukkit.getBukkitVersion();
        int dash = v.indexOf('-');
        // With no dash, or a dash at index 0, the whole string is returned.
        return dash > 0 ? v.substring(0, dash) : v;
    }

    static boolean present(String className) {
        try {
            // Loading without initialization keeps the probed class's static code from running; a
            // LinkageError also counts as absent.
            Class.forName(className, false, Platform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) { return false; }
    }

    static Kind kind() {
        // Order matters: a server carrying both Paper and Spigot classes is reported as PAPER.
        if (present("io.papermc.paper.configuration.Configuration")
                || present("com.destroystokyo.paper.PaperConfig")) return Kind.PAPER;
        if (present("org.spigotmc.SpigotConfig")) return Kind.SPIGOT;
        return Kind.OTHER;
    }

    /** Null when supported; the refusal otherwise. */
    public static String check() { return check(kind(), Bukkit.getName(), minecraft()); }

    static String check(Kind kind, String serverName, String mc) {
        boolean versionSupported = supportedVersion(mc);
        // An unrecognised server is refused whatever its version, with the version given only for
        // context.
        if (kind == Kind.OTHER)
            return SUPPORTED + " (server: " + serverName + " " + mc + ").";
        if (!versionSupported)
            return SUPPORTED + "; Minecraft " + mc + " is not supported (server: " + serverName + " " + mc + ").";
        return null;
    }

    /** 26.2 and up within 26.x. Unparseable stays out. */
    static boolean supportedVersion(String mc) {
        // "26.2" splits to ["26", "2"] and passes; "26.1" fails; "26" has one part and fails; a
        // non-numeric second part fails through the caught exception.
        String[] parts = mc.split("[.]");
        if (parts.length < 2 || !parts[0].equals("26")) return false;
        try { return Integer.parseInt(parts[1]) >= 2; } catch (NumberFormatException notANumber) { return false; }
    }

    public static String describe() {
        String name = Bukkit.getName();
        // Spigot detected by its config class while the name does not say so.
        if (kind() == Kind.SPIGOT && !name.toLowerCase(Locale.ROOT).contains("spigot")) name += " (Spigot)";
        return name + " " + minecraft();
    }
}
