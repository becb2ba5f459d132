/* Stand-in for Vystorm Core's known-player list, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.knownplayers;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Everyone who has joined, by id, with the name last seen. */
public final class KnownPlayers {
  final Map<UUID, KnownPlayer> byId = new ConcurrentHashMap<>();

  KnownPlayers() {}

  /** Players whose names start with the prefix (any case), by name, at most {@code limit}. */
  public Iterable<KnownPlayer> search(String prefix, int limit) {
    String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
    return byId.values().stream().filter(k -> k.name().toLowerCase(Locale.ROOT).startsWith(p))
        .sorted(Comparator.comparing(KnownPlayer::name, String.CASE_INSENSITIVE_ORDER))
        .limit(Math.max(0, limit)).toList();
  }

  public Optional<KnownPlayer> byName(String name) {
    return byId.values().stream().filter(k -> k.name().equalsIgnoreCase(name)).findFirst();
  }
}
