/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

/** A layer's answer whether a chunk may be sent now or should be held. */
public enum Readiness { READY, HOLD }
