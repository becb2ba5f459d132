/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

/** One 16x16x16 section of a chunk edit; cell k = y<<8 | z<<4 | x, states are wire ids. */
public interface SectionEdit {

  /** The wire id when the real (unedited) section is one state, else a negative value. */
  int uniform();

  /** Copies the 4096 real wire ids into dst. */
  void copyRealTo(int[] dst);

  /** Sets every cell whose bit is set; the array is neither changed nor kept. */
  void fill(long[] cells, int wireId);

  void set(int k, int wireId);
}
