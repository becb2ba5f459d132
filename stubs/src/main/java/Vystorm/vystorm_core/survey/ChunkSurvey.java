/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

import java.util.Optional;
import java.util.UUID;

/** An immutable survey of one chunk: a changed chunk gets a new instance. Coordinates are absolute. */
public interface ChunkSurvey {
  UUID worldId();
  int chunkX();
  int chunkZ();
  /** The lowest y covered, the world's min height. */
  int minY();
  /** The number of block levels covered. */
  int height();
  /** A hash of the open-cell set, the same across restarts. */
  long openHash();
  /** A hash of the rules the survey was made under. */
  int ruleHash();
  SurveyMask mask();
  /** The open cells this survey carries. */
  Optional<OpenChunk> cells();
  /** This survey for the given open cells of the same chunk; empty for cells of another chunk or shape. */
  Optional<ChunkSurvey> withCells(OpenChunk cells);
  /** The room label of an open cell: &gt;0 a room (closed open space), -1 unlabelled, 0 outside. */
  int roomAt(int x, int y, int z);
}
