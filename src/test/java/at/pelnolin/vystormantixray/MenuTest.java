/*
 * Drives the plug-in's menus through a Harness opened in try-with-resources, so each test starts
 * fresh and is closed at the end. Lines such as "as <player> …", "panel …", "answer …" and "click
 * …" act for a joined player, and expect/expectNone check what the player was shown. The tests
 * cover the admin toggles, the confirmation before the last protected world goes off, the personal
 * page for a player who holds only the see permission, and the players list as a panel and as a
 * chest for a player joined with "legacy". A final test checks an action refused once a permission
 * is withdrawn.
 */
package at.pelnolin.vystormantixray;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

/** The admin and personal pages, the players view as panel and as chest, and a refused action. */
class MenuTest {

  @Test
  void adminPageTogglesProtectionAndAsksBeforeTheLastWorld() {
    try (Harness h = Harness.start()) {
      h.join("alice", "op");
      h.line("as alice antixray");
      h.expect("[toggle protection: off]");
      h.expect("[button players] ");
      h.line("as alice antixray menu").line("panel alice protection");
      h.expect("[toggle protection: on]");
      h.line("panel alice see");
      h.expect("[toggle see: on]");
      // Turning off world_nether first leaves world as the only protected world, so the next
      // toggle is the one that must be confirmed.
      h.line("panel alice w-world_nether false");
      h.expect("[toggle w-world_nether: off]");
      // No toggle line may appear before the answer: the dialog holds the change back until the
      // player replies.
      h.line("panel alice w-world false");
      h.expect("[alice] [dialog] ");
      h.expectNone("[toggle w-world: off]");
      h.line("answer alice yes");
      // Confirming turns protection off as well as the world, because no protected world would
      // remain.
      h.expect("[toggle protection: off]");
      h.expect("[toggle w-world: off]");
    }
  }

  @Test
  void personalPageForSeeOnlyPlayerAndBackToVmenu() {
    try (Harness h = Harness.start()) {
      h.join("bob");
      // Only the see permission is granted, so the expectNone below shows the personal page
      // carries no protection toggle.
      h.line("perm bob vystormantixray.see true").line("as bob antixray menu");
      h.expect("[bob] [toggle see: off]");
      h.expectNone("toggle protection");
      h.line("panel bob see");
      h.expect("[bob] [toggle see: on]");
      h.line("panel bob back");
      h.expect("[bob] WORLD:");
      // Reopening the page by its id shows see still on, so the toggle outlives the page it was
      // made on.
      h.line("as bob vmenu vystormantixray:personal");
      h.expect("[bob] [toggle see: on]");
    }
  }

  @Test
  void playersPanelSelectsRevealsWithConfirmationResetsAndFilters() {
    try (Harness h = Harness.start()) {
      h.join("alice", "op");
      CraftPlayer bob = h.join("bob");
      h.line("as alice antixray menu").line("panel alice players");
      h.expect("[list players]");
      // A player row is selected by its UUID, which yields the "## bob" heading.
      h.line("panel alice players " + bob.getUniqueId());
      h.expect("[alice] ## bob");
      h.line("panel alice reveal");
      h.expect("[alice] [dialog] ");
      h.line("answer alice yes");
      h.expect("Everything is revealed to bob");
      h.line("panel alice reset");
      h.expect("The mask of bob was built anew");
      // Answering no to the forget dialog must leave no "Forgot" message.
      h.line("panel alice forget").line("answer alice no");
      h.expectNone("Forgot what bob");
      // The filter "zz" matches no name, so bob's list row disappears.
      h.line("panel alice filter zz");
      h.expect("[alice] [input filter: zz]");
      h.expectNone("] bob - ");
    }
  }

  @Test
  void playersChestForLegacyClient() {
    try (Harness h = Harness.start()) {
      h.join("bob");
      h.join("carol", "op", "legacy");
      h.line("as carol antixray menu");
      h.expect("[carol chest] ");
      // Each click is followed by tick(2), so any refresh that runs on a later tick has happened
      // before the slot is checked.
      h.line("click carol 14").tick(2);
      h.expect("slot 0: PLAYER_HEAD \"bob\"");
      h.line("click carol 0").tick(2);
      h.expect("slot 0: NAME_TAG \"bob\"");
      // Slot 48 opens the same confirmation as the panel's reveal, and after yes the chest still
      // shows bob selected.
      h.line("click carol 48").tick(2);
      h.expect("[carol] [dialog] ");
      h.line("answer carol yes");
      h.expect("Everything is revealed to bob");
      h.expect("slot 0: NAME_TAG \"bob\"");
    }
  }

  @Test
  void refusedActionIsAnsweredWithItsError() {
    try (Harness h = Harness.start()) {
      h.join("alice", "op");
      CraftPlayer bob = h.join("bob");
      h.line("as alice antixray menu").line("panel alice players");
      h.line("panel alice players " + bob.getUniqueId());
      // The admin permission is removed after bob was selected, so reset is refused with its error
      // and no rebuild message follows.
      h.line("perm alice vystormantixray.admin false").line("panel alice reset");
      h.expect("[alice] Switching the real world for other players needs the permission vystormantixray.admin.");
      h.expectNone("was built anew");
    }
  }
}
