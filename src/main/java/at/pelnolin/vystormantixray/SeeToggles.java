/*
 * Tracks which players have see mode switched on, in a concurrent map keyed by UUID whose entries
 * hold the name, who switched it and the start time. The caller passes the current time into every
 * time-dependent method. A maxMinutes of zero or less means switches never expire. The static
 * target and allowed helpers parse the arguments of a see line and decide whether the sender may
 * switch someone other than themselves.
 */
package at.pelnolin.vystormantixray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Who has which see-target switched on, and since when, in a concurrent map.
 * Time is passed in rather than read here.
 */
final class SeeToggles {

	/** One enabled target and when it was switched on. */
	record On(UUID id, String name, String by, long since) {
	}

	/** The player a {@code /xray see} line addresses, and what it may do. */
	record Target(String name, Boolean state, boolean other) {
	}

	private final Map<UUID, On> on = new ConcurrentHashMap<>();

	boolean has(UUID id) {
		return on.containsKey(id);
	}

	On get(UUID id) {
		return on.get(id);
	}

	int size() {
		return on.size();
	}

	Collection<On> all() {
		return List.copyOf(on.values());
	}

	boolean switchOn(UUID id, String name, String by, long now) {
		// putIfAbsent returns null only when no entry existed, so a second switchOn for an active
		// id keeps the original start time and returns false.
		return on.putIfAbsent(id, new On(id, name, by, now)) == null;
	}

	/** Renews an active toggle; a switched-off one stays switched off. */
	boolean renew(UUID id, String by, long now) {
		// computeIfPresent keeps the stored name but takes the new by and now, so the deadline
		// restarts from now; an absent id yields null and so false.
		return on.computeIfPresent(id, (key, old) -> new On(id, old.name(), by, now)) != null;
	}

	On switchOff(UUID id) {
		return on.remove(id);
	}

	/**
	 * Removes and returns the switches whose time has run out at {@code now},
	 * sorted by name, so the caller can hide each of them.
	 */
	List<On> expire(long now, int maxMinutes) {
		List<On> gone = new ArrayList<>();
		if (maxMinutes <= 0)
			return gone;
		// The long literal keeps the product in long arithmetic; for example 30 minutes gives a
		// limit of 1,800,000 ms.
		long limit = maxMinutes * 60_000L;
		for (On o : List.copyOf(on.values())) {
			// The two-argument remove succeeds only if the entry is still this exact record, so a
			// switch renewed after the copy was taken is not expired.
			if (now - o.since() >= limit && on.remove(o.id(), o))
				gone.add(o);
		}
		gone.sort(Comparator.comparing(SeeToggles.On::name, String.CASE_INSENSITIVE_ORDER));
		return gone;
	}

	/** Minutes until a switch's deadline, rounded up; -1 when it never runs out. */
	int minutesLeft(UUID id, long now, int maxMinutes) {
		On o = on.get(id);
		if (o == null || maxMinutes <= 0)
			return -1;
		long left = maxMinutes * 60_000L - (now - o.since());
		// Rounds up: with a 30 minute limit and 61 s elapsed, left is 1,739,000 ms and (1,739,000
		// + 59,999) / 60,000 gives 29. An overdue switch has a negative left and reports 0.
		return (int) Math.max(0, (left + 59_999) / 60_000);
	}

	/** The switched-on names in one line, each with its remaining minutes. */
	String names(long now, int maxMinutes) {
		List<On> list = new ArrayList<>(on.values());
		if (list.isEmpty())
			return "-";
		list.sort(Comparator.comparing(SeeToggles.On::name, String.CASE_INSENSITIVE_ORDER));
		List<String> out = new ArrayList<>();
		for (On o : list)
			out.add(maxMinutes <= 0 ? o.name() : o.name() + " (" + minutesLeft(o.id(), now, maxMinutes) + " min)");
		return String.join(", ", out);
	}

	/**
	 * The player a {@code see} line names and what it says. A name, optionally
	 * followed by a state, addresses that player; a bare on/off or no argument
	 * addresses the sender. Null means there is no sender to fall back to.
	 */
	static Target target(String first, String second, String self) {
		// A second argument, or a first one that is not on/off, makes the first argument the
		// target name. For example "Alex" alone targets Alex with a null state, while "off" alone
		// falls through to the sender with state false.
		if (first != null && (second != null || !isState(first)))
			return new Target(first, second == null ? null : on(second), self == null || !first.equalsIgnoreCase(self));
		if (self == null)
			return null;
		// A null first argument gives a null state.
		return new Target(self, first == null ? null : on(first), false);
	}

	/** Switching anyone but yourself needs admin rights or the console. */
	static boolean allowed(Target t, boolean console, boolean admin) {
		return !t.other() || console || admin;
	}

	static boolean isState(String s) {
		String l = s.toLowerCase(Locale.ROOT);
		return l.equals("on") || l.equals("off");
	}

	/** Anything but off reads as on. */
	private static boolean on(String s) {
		return !s.equalsIgnoreCase("off");
	}
}
