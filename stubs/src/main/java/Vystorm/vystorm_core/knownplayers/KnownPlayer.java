/* Stand-in for Vystorm Core's known-player record, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.knownplayers;

import java.util.UUID;

/** A player who has joined this server before. */
public record KnownPlayer(UUID id, String name) {}
