/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

/** A chunk's open cells (air and blocks that do not occlude), immutable. */
public interface OpenChunk {
  /** Whether the cell at absolute coordinates inside this chunk is open. */
  boolean isOpen(int x, int y, int z);
}
