/* Stand-in for Vystorm Core's event stages, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

/** When a staged handler runs relative to other plug-ins' handlers. */
public enum EventStage {
  /** Early; the handler may cancel. */
  PROTECT(EventPriority.LOW),
  /** Last and read-only; cancelled events are not delivered. */
  OBSERVE(EventPriority.MONITOR);

  final EventPriority priority;

  EventStage(EventPriority priority) {
    this.priority = priority;
  }
}
