package at.pelnolin.vystormantixray.api;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The anti-xray view, as other plugins see it.
 */
public interface AntiXrayView {
    /** Version of this interface. */
    int API_VERSION = 1;

    /** The interface version the loaded module was built against. */
    int apiVersion();

    /** The loaded module's version string. */
    String version();

    /** Whether the module is currently active. */
    boolean active();

    /** True while the player has caves hidden in that world. */
    boolean hides(Player player, World world);

    /** What the player is shown in one section. */
    int[] shownSection(Player player, World world, int blockCX, int blockCZ, int sectionY);

    /** Hook for other plugins restoring blocks in a world. */
    void restoring(World world, int blockCX, int blockCZ, int fromSectionY, int[] xs, int[] ys, int[] zs, int[] states);

    /** Blocks in the given world were edited. */
    void edited(UUID world);
}
