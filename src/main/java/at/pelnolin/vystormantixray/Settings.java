/*
 * Holds one immutable snapshot of the plugin configuration. read builds it from a
 * ConfigurationSection, clamping most numbers to fixed ranges, and falls back to DEFAULT when
 * there is no section. reportClamps later compares the effective values against what the section
 * holds and logs the differences. protects decides whether a world is covered, using the
 * lowercased world and exclusion sets.
 */
package at.pelnolin.vystormantixray;

import at.pelnolin.vystormantixray.reveal.RevealSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Which worlds are protected, the retention settings, and the reveal-search
 * tunables — one immutable snapshot of the configuration.
 */
record Settings(
		boolean protection, Set<String> worlds, Set<String> exclusions, boolean entities, boolean stuckCheck,
		int holdMillis, RevealSearch.Settings reveal, int bytesPerTick, int stuckSeconds, int seeMaxMinutes,
		int reminderSeconds, boolean memory, int memoryMaxChunks, int memoryMaxDays) {

	/**
	 * DEFAULT has protection off and empty world lists, 48 KiB per tick, 3 stuck seconds, 30 see
	 * minutes, no reminder, memory on with 4096 chunks and 30 days.
	 */
	static final Settings DEFAULT = new Settings(false, Set.of(), Set.of(),
			true, true, 0, RevealSearch.Settings.DEFAULT, 48 * 1024, 3, 30, 0, true, 4096, 30);

	static Settings read(ConfigurationSection c) {
		if (c == null)
			return DEFAULT;
		// The case-insensitive TreeSet drops names that differ only in case, and blank entries are
		// skipped before the names are lowercased.
		Set<String> worlds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (String w : c.getStringList("protection.worlds"))
			if (w != null && !w.isBlank())
				worlds.add(w.trim());
		// For example hold-millis 5000 becomes 3000 and see.max-minutes 2000 becomes 1440. The
		// reveal values are passed unclamped to RevealSearch.Settings.
		return new Settings(
				Feature.PROTECTION.on(c),
				Set.copyOf(worlds.stream().map(w -> w.toLowerCase(Locale.ROOT)).toList()),
				Set.copyOf(c.getStringList("protection.excluded-worlds").stream()
						.map(w -> w.trim().toLowerCase(Locale.ROOT)).toList()),
				Feature.ENTITIES.on(c),
				Feature.STUCK_CHECK.on(c),
				clamp(c.getInt("hold-millis", 0), 0, 3_000),
				new RevealSearch.Settings(
						c.getInt("reveal.lead", 24),
						c.getInt("reveal.sight-range", 48),
						c.getInt("reveal.rays", 384),
						c.getInt("reveal.reach", 3)),
				clamp(c.getInt("reveal.bytes-per-tick", 48 * 1024), 4 * 1024, 4 * 1024 * 1024),
				clamp(c.getInt("stuck-check.seconds", 3), 1, 30),
				clamp(c.getInt("see.max-minutes", 30), 0, 24 * 60),
				Math.max(0, c.getInt("see.reminder-seconds", 0)),
				Feature.SEEN_MEMORY.on(c),
				clamp(c.getInt("memory.max-chunks", 4_096), 16, 1_048_576),
				clamp(c.getInt("memory.max-days", 30), 0, 3_650));
	}

	/**
	 * Logs every value whose effective setting differs from what the config says.
	 */
	void reportClamps(ConfigurationSection config, Consumer<String> log) {
		Map<String, Integer> effective = Map.of(
				"hold-millis", holdMillis,
				"stuck-check.seconds", stuckSeconds,
				"see.max-minutes", seeMaxMinutes,
				"reveal.lead", reveal.lead(),
				"reveal.sight-range", reveal.range(),
				"reveal.rays", reveal.rays(),
				"reveal.reach", reveal.reach(),
				"reveal.bytes-per-tick", bytesPerTick,
				"memory.max-days", memoryMaxDays,
				"memory.max-chunks", memoryMaxChunks);
		List<String> changed = new ArrayList<>();
		effective.forEach((key, value) -> {
			Object entered = config.get(key);
			// Values are compared as strings, so a key absent from the config is never reported.
			// For example an entered see.max-minutes of 2000 logs "see.max-minutes 2000 -> 1440".
			// Reveal keys are reported whenever the RevealSearch.Settings accessors return
			// something other than what was entered.
			if (entered != null && !value.toString().equals(entered.toString()))
				changed.add(key + " " + entered + " -> " + value);
		});
		// reminder-seconds is only kept non-negative; reported when it differs from what was written.
		Object interval = config.get("see.reminder-seconds");
		if (interval != null && !interval.toString().equals(String.valueOf(reminderSeconds)))
			changed.add("see.reminder-seconds " + interval + " -> " + reminderSeconds);
		if (!changed.isEmpty())
			log.accept("AntiXray effective settings: " + String.join(", ", changed));
	}

	static int clamp(int v, int lo, int hi) {
		// min is applied before max, so if lo exceeds hi the result is lo.
		return Math.max(lo, Math.min(hi, v));
	}

	/** Which worlds the plugin protects: the listed ones, or every one not excluded. */
	boolean protects(String world) {
		// An explicit world list overrides the exclusions entirely. With no list and exclusions
		// {"world_nether"}, a world named "World_Nether" is not protected.
		return worlds.isEmpty()
				? !exclusions.contains(world.toLowerCase(Locale.ROOT))
				: worlds.contains(world.toLowerCase(Locale.ROOT));
	}
}
