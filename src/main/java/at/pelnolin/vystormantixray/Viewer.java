/*
 * Holds one player's masking state, shared between packet handling and reveal work: identity, a
 * ViewerState built from the world UUID, minimum Y and section count, the client cells, queues and
 * flags. ViewService treats a player as hidden from only while masked is true and revealAll is
 * false. The sets and maps are concurrent so several threads can change them without locking.
 * lastEyeCell, lastSearchMillis and stuckSince are plain fields, not volatile.
 */
package at.pelnolin.vystormantixray;

import at.pelnolin.vystormantixray.mask.ClientCells;
import at.pelnolin.vystormantixray.mask.ViewerState;
import at.pelnolin.vystormantixray.reveal.LightLater;
import at.pelnolin.vystormantixray.reveal.RevealQueue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * One player's masking state: what their client is sent, what they may see and
 * reveal, and the queues that drive the reveal work. Fields shared across
 * threads are volatile or concurrent collections.
 */
public final class Viewer {
	public final UUID id;
	public final String name;
	public final Player player;
	public final ViewerState state;
	public final ClientCells cells = new ClientCells();
	public final RevealQueue queue = new RevealQueue();
	/** Light updates deferred for later. */
	public final LightLater lightLater = new LightLater();
	/** Where this viewer's packets are written. */
	public final Consumer<Object> sink;
	public volatile boolean awaitingAttach;
	/**
	 * Read with revealAll by ViewService: only masked viewers without revealAll are hidden from.
	 */
	public volatile boolean masked;
	/** Chunks held back for this viewer. */
	public final Set<Long> heldChunks = ConcurrentHashMap.newKeySet();
	public volatile boolean revealAll;
	public final Set<Integer> suppressedAdds = ConcurrentHashMap.newKeySet();
	/** Non-player entities currently hidden from this viewer. */
	public final Set<UUID> hiddenEntities = ConcurrentHashMap.newKeySet();
	/** Players currently hidden from this viewer. */
	public final Set<UUID> hiddenPlayers = ConcurrentHashMap.newKeySet();
	/** Retry counts per long key. */
	public final Map<Long, Integer> retried = new ConcurrentHashMap<>();
	final AtomicBoolean searching = new AtomicBoolean();
	volatile double[] pendingEye;
	/**
	 * Starts at Long.MIN_VALUE rather than zero.
	 */
	long lastEyeCell = Long.MIN_VALUE;
	long lastSearchMillis;
	long stuckSince;
	volatile boolean tapped;

	/**
	 * Takes the id and name from the player itself.
	 */
	public Viewer(Player p, UUID world, int minY, int sections, Consumer<Object> sink) {
		this(p.getUniqueId(), p.getName(), p, world, minY, sections, sink);
	}

	public Viewer(UUID id, String name, Player p, UUID world, int minY, int sections, Consumer<Object> sink) {
		this.id = id;
		this.name = name;
		this.player = p;
		// The ViewerState is tied to one world, its minimum Y and its section count.
		this.state = new ViewerState(world, minY, sections);
		this.sink = sink;
	}
}
