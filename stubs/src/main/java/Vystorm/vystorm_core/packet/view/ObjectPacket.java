/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

import java.util.UUID;

/** One outgoing non-chunk packet that a layer may drop. */
public interface ObjectPacket {

  /** The kinds of object packets a layer is shown. */
  enum Kind { ADD_ENTITY, PLAYER_INFO_REMOVE, SOUND, PARTICLES, BLOCK_EVENT, BLOCK_DESTRUCTION, LEVEL_EVENT, BLOCK_ENTITY_DATA }

  Kind kind();

  int blockX();

  int blockY();

  int blockZ();

  /** The network entity id (ADD_ENTITY), else -1. */
  int entityId();

  /** The removed players (PLAYER_INFO_REMOVE), else empty. */
  Iterable<UUID> profileIds();
}
