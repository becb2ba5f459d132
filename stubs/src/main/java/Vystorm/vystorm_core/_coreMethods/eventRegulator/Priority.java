/* Stand-in for Vystorm Core's event priority service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import Vystorm.vystorm_core.VystormCore;

/** Gives access to the staged event bus. */
public final class Priority {
  private final StageBus stages = new StageBus();

  public Priority(VystormCore core) {}

  public StageBus stages() {
    return stages;
  }

  public void stop() {}
}
