package at.pelnolin.vystormantixray.platform;

import java.util.List;
import java.util.function.Function;

/**
 * Finds one connection in a list of connections by its listener. The list is walked in place,
 * without copying, while holding its lock, since other threads may change it.
 */
final class ConnectionLookup {

    private ConnectionLookup() {
    }

    /**
     * @param listenerOf reads the listener from a connection
     * @return the first connection whose listener is {@code wanted}, or {@code null} if there is none
     */
    static Object find(List<?> connections, Function<Object, Object> listenerOf, Object wanted) {
        if (connections == null || wanted == null) {
            return null;
        }
        // The caller's list is walked in place while other threads may change it, so it is locked
        // for the whole walk; only the lock on the list object itself covers this.
        synchronized (connections) {
            for (Object c : connections) {
                // Listeners are matched by identity, not equals(). Null entries in the list are
                // skipped.
                if (c != null && listenerOf.apply(c) == wanted) {
                    return c;
                }
            }
        }
        return null;
    }
}
