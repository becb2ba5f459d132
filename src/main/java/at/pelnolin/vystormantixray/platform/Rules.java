/*
 * Lists what the network side asks of a viewer's packet rules. mustHold and chunkPos decide
 * whether chunk packets wait, decide gives the verdict, kindOf and rewrite handle byte-level
 * rewriting, and the default methods let an implementation pass everything and track nothing.
 */
package at.pelnolin.vystormantixray.platform;

import at.pelnolin.vystormantixray.Viewer;
import at.pelnolin.vystormantixray.mask.ClientCells;

import java.util.List;
import java.util.UUID;

/** The packet rules the network side applies per viewer. */
public interface Rules {
    /**
     * True means the chunk packet is held back instead of sent now.
     */
    boolean mustHold(Viewer v, Object msg, UUID world);
    int[] chunkPos(Object msg);
    Object decide(Viewer v, Object msg);
    /** Null for ids that are not chunk, light or section packets. */
    Filter.Kind kindOf(int id);
    boolean filtering(Viewer v);
    /** The world a packet moves the viewer to, or null. */
    default UUID worldOf(Viewer v, Object msg) { return null; }
    /**
     * The default does no bookkeeping.
     */
    default void passing(Viewer v, Object msg) {}
    default boolean pipelineEvent(Object msg) { return false; }
    default boolean isBundle(Object msg) { return false; }
    /** Block packets correcting what the client was told about the answered cells. */
    default List<Object> answer(Viewer v, ClientCells.Answers a) {
        return List.of();
    }
    /**
     * Returns the bytes to send, or null to drop them; Filter treats a null world as the player's
     * world.
     */
    byte[] rewrite(Viewer v, Filter.Kind kind, byte[] whole, UUID world);
}
