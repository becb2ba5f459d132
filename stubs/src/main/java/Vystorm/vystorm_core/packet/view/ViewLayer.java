/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

/** The handle of a mounted layer. */
public interface ViewLayer {

  /** How long a chunk may be held while the layer answers HOLD; clamped to 0..the spec's maximum. */
  void holdMillis(int ms);

  boolean isClosed();

  /** Unmounts the layer; no callbacks follow. */
  void close();
}
