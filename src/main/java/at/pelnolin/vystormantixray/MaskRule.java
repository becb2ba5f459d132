/*
 * Decides whether a player's blocks are masked; the overloads derive the seeing flag from
 * SeeToggles by player id.
 */
package at.pelnolin.vystormantixray;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Whether a player's blocks are masked: one rule shared by everything that needs to know. */
final class MaskRule {
    private MaskRule() {}

    /**
     * A player is masked when the plugin is working, the world is protected, protection is on and
     * the player is not seeing through it.
     */
    static boolean masked(boolean working, boolean worldProtected, boolean protection, boolean seeing) {
        return working && worldProtected && protection && !seeing;
    }

    /** The rule with the world taken as protected. */
    static boolean masked(UUID id, boolean working, boolean protection, SeeToggles see) {
        // Callers must check the world themselves, since the world is assumed to be protected
        // here; seeing comes from see.has(id).
        return masked(working, true, protection, see.has(id));
    }

    /** The rule for an online player. */
    static boolean masked(Player p, boolean working, boolean protection, SeeToggles see) {
        return masked(p.getUniqueId(), working, protection, see);
    }
}
