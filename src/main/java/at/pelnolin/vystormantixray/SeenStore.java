/*
 * Persists each player's seen memory as a file named after their UUID with a .bin suffix in one
 * directory. Snapshots are first staged in a map. flush writes a snapshot out and unstages it only
 * if it is still the staged one. load prefers a staged snapshot over the file, so an image not yet
 * written is not lost, and retire skips staged players. Writes and moving a file aside go through
 * the core API's file helpers. Failures are logged, not thrown.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.API;

import at.pelnolin.vystormantixray.reveal.SeenMemory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The persisted seen-memory files, one per player: writes, reads, retirement
 * and the corrupt-file quarantine.
 */
final class SeenStore {

	private final API core;
	private final Path dir;
	private final Logger log;

	SeenStore(API core, Path dir, Logger log) {
		this.core = core;
		this.dir = dir;
		this.log = log;
	}

	// The newest image of each player's seen set that still has to be written out.
	private final ConcurrentMap<UUID, SeenMemory.Snapshot> pending = new ConcurrentHashMap<>();

	void stage(UUID id, SeenMemory.Snapshot snapshot) {
		// put replaces any earlier staged snapshot, so only the newest image of a player is ever
		// written.
		pending.put(id, snapshot);
	}

	/** Players whose staged image is waiting to be written out. */
	Set<UUID> pendingIds() {
		return Set.copyOf(pending.keySet());
	}

	/**
	 * Writes a player's staged image to disk. The image is removed only once it
	 * is written — if the write failed, or a newer image replaced it meanwhile,
	 * it stays staged for the next pass.
	 */
	void flush(UUID id) {
		SeenMemory.Snapshot snapshot = pending.get(id);
		try {
			// remove(id, snapshot) only matches the snapshot read above, so a newer one staged
			// during the write stays for the next flush; a failed write leaves the entry too.
			if (snapshot != null && write(id, snapshot.encode()))
				pending.remove(id, snapshot);
		} catch (IOException failure) {
			log.warning("Could not encode discoveries for " + id + ": " + failure);
		}
	}

	Path file(UUID id) {
		return dir.resolve(id + ".bin");
	}

	/**
	 * Loads a player's image into the memory unless it already holds them,
	 * preferring a staged image over the file. A missing file starts an empty
	 * set; a corrupt one is moved aside and logged, and starts an empty set.
	 */
	synchronized void load(SeenMemory memory, UUID id) {
		// Data already in memory wins and is never overwritten from disk.
		if (memory.has(id))
			return;
		Path path = file(id);
		SeenMemory.Snapshot latest = pending.get(id);
		// With nothing staged and no file the player starts with an empty set.
		if (latest == null && !Files.isRegularFile(path)) {
			memory.ensureLoaded(id);
			return;
		}
		try {
			byte[] bytes = latest != null ? latest.encode() : Files.readAllBytes(path);
			if (bytes == null || bytes.length == 0) {
				memory.ensureLoaded(id);
				return;
			}
			memory.decode(id, bytes, System.currentTimeMillis());
		} catch (IOException | RuntimeException bad) {
			// Only a file that failed to read is moved aside; when a staged snapshot failed to
			// encode there is nothing to move and aside stays null.
			Path aside = latest == null ? core.data().files().moveAside(path) : null;
			log.warning("Anti-xray: the seen memory of " + id + " could not be read (" + bad + "); it starts empty"
					+ (aside != null ? " (the old file is kept as " + aside.getFileName() + ")" : "") + ".");
		}
	}

	/** Writes or clears one player's file. */
	boolean write(UUID id, byte[] bytes) {
		try {
			// Empty data deletes the file and counts as success, so flush still unstages the
			// snapshot.
			if (bytes == null || bytes.length == 0) {
				Files.deleteIfExists(file(id));
				return true;
			}
			Files.createDirectories(dir);
			core.data().files().write(file(id), bytes);
			return true;
		} catch (IOException | RuntimeException failed) {
			log.warning("Anti-xray: the seen memory of " + id + " could not be written (" + failed + ").");
			return false;
		}
	}

	/**
	 * Deletes the files that are empty or last written before the cutoff, and
	 * rewrites the others without their stale entries. Players with a staged
	 * image are skipped.
	 */
	void retire(long cutoff) {
		for (UUID id : stored()) {
			if (pending.containsKey(id))
				continue;
			try {
				Path path = file(id);
				// A file is kept when it is non-empty and was last modified at or after the
				// cutoff; every other file falls through to the delete below.
				if (Files.size(path) != 0 && Files.getLastModifiedTime(path).toMillis() >= cutoff) {
					// Decode with the retention window and write back only if entries were dropped.
					if (cutoff > 0) {
						// The first argument is Integer.MAX_VALUE, and the second is the span from
						// the cutoff to now, at least 1.
						SeenMemory records = new SeenMemory(Integer.MAX_VALUE, Math.max(1, System.currentTimeMillis() - cutoff));
						records.decode(id, Files.readAllBytes(path), System.currentTimeMillis());
						if (records.dirty(id))
							write(id, records.encode(id));
					}
					continue;
				}
				Files.deleteIfExists(path);
			} catch (IOException | RuntimeException failure) {
				log.warning("Could not retire discoveries for " + id + ": " + failure);
			}
		}
	}

	/**
	 * Takes the UUID from each .bin file name by dropping the four-character suffix. Names that do
	 * not parse as a UUID are left out, and a missing or unlistable directory yields an empty
	 * list.
	 */
	List<UUID> stored() {
		if (!Files.isDirectory(dir))
			return List.of();
		try (Stream<Path> s = Files.list(dir)) {
			return s.map(p -> p.getFileName().toString())
					.filter(n -> n.endsWith(".bin"))
					.map(n -> {
						try {
							return UUID.fromString(n.substring(0, n.length() - 4));
						} catch (IllegalArgumentException x) {
							return null;
						}
					})
					.filter(Objects::nonNull)
					.toList();
		} catch (IOException e) {
			return List.of();
		}
	}
}
