/* Stand-in for Vystorm Core's task group, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.schedule;

/** Named tasks of one plug-in, run on the main thread; they end when the plug-in is disabled. */
public interface TaskGroup {
  /** Runs once on a later tick (never inline). */
  void now(Runnable task);

  /** Runs after {@code delayTicks}, then every {@code periodTicks}. */
  void timer(long delayTicks, long periodTicks, Runnable task);
}
