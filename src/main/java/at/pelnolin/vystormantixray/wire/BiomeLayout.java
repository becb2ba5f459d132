/*
 * Describes how one section's biome container is sized: entry count, the widest indirect palette
 * in bits, and cells per axis, with two fixed layouts and one detected from the server. current()
 * runs detect once; detect reaches the running server's biome container strategy by reflection,
 * and of() derives the layout from it. Any failure falls back to QUART, with a message kept for
 * problem() unless the server classes are simply absent.
 */
package at.pelnolin.vystormantixray.wire;

import java.lang.reflect.Method;

/**
 * How a section carries biomes on this server: the number of entries, the
 * widest indirect palette and the cells per axis. Read from the server at
 * runtime.
 */
public record BiomeLayout(int entries, int maxIndirect, int perAxis) {

    /**Four cells per axis.*/
    public static final BiomeLayout QUART = new BiomeLayout(64, 3, 4);
    /**Block resolution, sixteen per axis.*/
    public static final BiomeLayout BLOCK = new BiomeLayout(4096, 8, 16);

    public BiomeLayout {
        // perAxis must divide 16 and entries must be its cube: 4 per axis needs 64 entries and
        // gives cells of 4 blocks, while 3 per axis is refused because 16 % 3 is not 0.
        if (perAxis < 1 || perAxis > 16 || 16 % perAxis != 0 || entries != perAxis * perAxis * perAxis)
            throw new IllegalArgumentException("biome layout " + entries + " entries / " + perAxis + " per axis");
        if (maxIndirect < 0 || maxIndirect > 16) throw new IllegalArgumentException("biome palette width " + maxIndirect);
    }

    /**Edge length of one biome cell in blocks.*/
    public int cellSize() {
        return 16 / perAxis;
    }

    /**The detected layout, read once; QUART if it cannot be read.*/
    private static volatile BiomeLayout current;
    /**
     * Set only when detection fails for a reason other than a missing server class.
     */
    private static volatile String problem;

    public static BiomeLayout current() {
        // Double-checked: the volatile read skips the lock once a layout is known.
        BiomeLayout b = current;
        if (b != null) return b;
        synchronized (BiomeLayout.class) {
            // ClassNotFoundException is caught before the broader ReflectiveOperationException, so
            // a missing server class falls back quietly and records no problem.
            if (current == null) try {
                current = detect();
            } catch (ClassNotFoundException noServer) {
                // Not running inside a server.
                current = QUART;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
                current = QUART;
                problem = "biome container layout unknown (" + unknown.getClass().getSimpleName()
                    + ": " + unknown.getMessage() + ")";
            }
            return current;
        }
    }

    /**Why the layout could not be read, if it could not; {@code null} otherwise.*/
    public static String problem() {
        // Triggers detection first, so the answer reflects a finished attempt.
        current();
        return problem;
    }

    /**Sets the layout directly and clears any problem.*/
    static void force(BiomeLayout b) {
        synchronized (BiomeLayout.class) { current = b; problem = null; }
    }

    private static BiomeLayout detect() throws ReflectiveOperationException {
        Class<?> factory = Class.forName("net.minecraft.world.level.chunk.PalettedContainerFactory");
        Class<?> registryAccess = Class.forName("net.minecraft.core.RegistryAccess");
        Class<?> server = Class.forName("net.minecraft.server.MinecraftServer");
        Object s = server.getMethod("getServer").invoke(null);
        if (s == null) throw new IllegalStateException("no running server");
        Object access = server.getMethod("registryAccess").invoke(s);
        Object factoryObject = factory.getMethod("create", registryAccess).invoke(null, access);
        Object strategy = factory.getMethod("biomeStrategy").invoke(factoryObject);
        return of(strategy);
    }

    /**
     * The layout from a container strategy: its entry count, and the widest bit
     * count before it switches to the global configuration.
     */
    static BiomeLayout of(Object strategy) throws ReflectiveOperationException {
        Class<?> strategyClass = Class.forName("net.minecraft.world.level.chunk.Strategy");
        int entries = (int) strategyClass.getMethod("entryCount").invoke(strategy);
        Method config = strategyClass.getDeclaredMethod("getConfigurationForBitCount", int.class);
        // Looked up as declared and made accessible so it can be invoked even if it is not public.
        config.setAccessible(true);
        Class<?> global = Class.forName("net.minecraft.world.level.chunk.Configuration$Global");

        int maxIndirect = 0;
        // Walks bit counts upward until the strategy answers with the global configuration, and
        // maxIndirect keeps the last count before that. Example: indirect up to 3 bits and global
        // at 4 gives 3; global already at 1 gives 0.
        for (int bits = 1; bits <= 16; bits++) {
            if (global.isInstance(config.invoke(strategy, bits))) break;
            maxIndirect = bits;
        }

        // Rounded cube root: 64 gives 4 and 4096 gives 16; the constructor refuses an entry count
        // that is not an exact cube.
        int perAxis = (int) Math.round(Math.cbrt(entries));
        return new BiomeLayout(entries, maxIndirect, perAxis);
    }
}
