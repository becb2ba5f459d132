/*
 * Declares what the plugin asks of the packet carrier: a join notice, held and resent chunks, the
 * hold time, shutdown and removal, byte and timing figures for the status line, and an optional
 * per-tick hook. Stopping announces the shutdown, while close removes what was mounted.
 */
package at.pelnolin.vystormantixray;

import java.util.Set;

import org.bukkit.entity.Player;

/** What the plugin needs from whatever carries the packets. */
interface PacketPath {

    /** A player joined and has a viewer. */
    void joined(Viewer viewer, Player player);

    /** The chunks held back for a player. */
    Set<Long> held(Player player);

    /** Send a chunk to a player again. */
    void resend(Player player, long chunk);

    /** How long an answer may be held back, in milliseconds. */
    void holdMillis(int millis);

    /** The plugin is stopping. */
    void stopping();

    /** Remove whatever was mounted. */
    void close();

    /** Bytes before and after the carrier had its turn. */
    long bytesBefore();

    long bytesAfter();

    /** Time spent, as printable text. */
    String micros();

    /** Called once per tick; does nothing by default. */
    default void tick() {}

    /** What the status line says about the carrier in use. */
    String describe();
}
