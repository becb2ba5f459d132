/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

import java.util.UUID;

/** The player a packet is going to. */
public record ViewerRef(UUID id, String name) {
}
