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

    /**
     * What the player is shown in one section: the Core state ids of its 4096 cells, or null when
     * the player is not hidden from there. {@code sectionY} is the absolute section number
     * (block Y >> 4); a null player asks for the world's view without any viewer.
     */
    int[] shownSection(Player player, World world, int chunkX, int sectionY, int chunkZ);

    /**
     * Hook for other plugins restoring blocks in one chunk of a world: the first {@code count}
     * entries of the arrays give each cell's block coordinates and the Core state id it gets.
     */
    void restoring(World world, int chunkX, int chunkZ, int count, int[] x, int[] y, int[] z, int[] afterIds);

    /** The Core block edit with this id has sent all its chunks; its cells are revealed now. */
    void edited(UUID editId);
}
