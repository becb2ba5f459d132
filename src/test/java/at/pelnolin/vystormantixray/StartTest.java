/*
 * Starts the plug-in through a Harness with Core and checks the console and player-facing
 * behaviour. It covers the start-up self-test and the notice that protection is off, the antixray
 * sub-commands and their argument checks, and the confirmation asked before the last protected
 * world goes off. Also covered are permission refusal, the one-time operator notice, changes made
 * through the vconfig editor, a clean stop, a detected Paper anti-xray conflict, and tab
 * completion. Most tests chain line(...) with expect(...) so that each check follows the command
 * that caused it.
 */
package at.pelnolin.vystormantixray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The plug-in started on the stand-in server with Core. */
class StartTest {

  @Test
  void startsWithSelfTestAndTheOffNotice() {
    try (Harness h = Harness.start()) {
      // tick(5) lets work scheduled after enable run before the self-test result is looked for.
      h.tick(5);
      h.expect("Enabling VystormAntiXray");
      h.expect("Self-test PASS chunk");
      h.expect("installed and switched OFF");
    }
  }

  @Test
  void consoleCommandsSwitchProtectionAndWorlds() {
    try (Harness h = Harness.start()) {
      h.tick(5);
      h.line("antixray").expect("Anti-xray: Protection is switched off");
      h.line("antixray status").expect("Self-test: PASS");
      h.line("antixray stats").expect("PASS chunk");
      h.line("antixray on").expect("Protection is now on.");
      h.line("antixray off").expect("Protection is now off.");
      // Protection is switched on first, then one world is turned off and on again, and each
      // step's message is checked.
      h.line("antixray on").line("antixray world world_nether off").expect("world_nether is no longer protected.");
      h.line("antixray world world_nether on").expect("world_nether is now protected.");
    }
  }

  @Test
  void playerIsAskedBeforeTheLastProtectedWorldGoesOff() {
    try (Harness h = Harness.start()) {
      // With world already off, world_nether becomes the last protected world once alice tries to
      // switch it off.
      h.line("antixray on").line("antixray world world off");
      h.join("alice", "op");
      h.since();
      // Without "confirm" only a warning is printed and the world stays protected.
      h.line("as alice antixray world world_nether off").expect("[alice] world_nether is the last protected world");
      h.expectNone("no longer protected");
      // With "confirm" the change goes through, and since no protected world remains, protection
      // as a whole is switched off.
      h.line("as alice antixray world world_nether off confirm").expect("[alice] Protection is switched off");
    }
  }

  @Test
  void unknownSubCommandAndBadArgumentGetUsage() {
    try (Harness h = Harness.start()) {
      h.line("antixray foo").expect("Unknown sub-command: foo");
      h.expect("Usage: /antixray [prepare|status|on|off|see|reveal-all|reset|forget|world|menu|stats]");
      // A bad argument gets its own error first, then the usage of that sub-command rather than
      // the general one.
      h.line("antixray prepare many").expect("'many' is not a whole number");
      h.expect("Usage: /antixray prepare <radius>");
    }
  }

  @Test
  void playerWithoutPermissionIsRefused() {
    try (Harness h = Harness.start()) {
      h.join("bob");
      // bob has no plug-in permission, so status is refused and no self-test line may follow.
      h.line("as bob antixray status").expect("[bob] You do not have permission to use this command.");
      h.expectNone("Self-test:");
    }
  }

  @Test
  void operatorJoiningWhileOffIsToldOnce() {
    try (Harness h = Harness.start()) {
      h.join("alice", "op");
      h.expect("[alice] Anti-xray is installed but switched off");
      h.line("quit alice");
      // On the second join nothing is said, so the off notice goes to each operator only once.
      h.join("alice", "op");
      h.expectNone("switched off, so");
    }
  }

  @Test
  void configEditorChangeTakesEffectThroughReload() throws Exception {
    try (Harness h = Harness.start()) {
      h.line("vconfig VystormAntiXray").expect("protection.enabled = false (switch) - Protection:");
      h.line("vconfig VystormAntiXray protection.enabled on").expect("protection.enabled set to true");
      // The editor writes config.yml in the data folder, and the status line after it shows the
      // running plug-in picked the value up.
      assertTrue(Files.readString(h.plugin.getDataFolder().toPath().resolve("config.yml")).contains("enabled: true"));
      h.line("antixray status").expect("Anti-xray: Protection is on.");
      // A non-number for a number setting is rejected with an error naming the input.
      h.line("vconfig VystormAntiXray see.reminder-seconds soon").expect("'soon' is not a number.");
    }
  }

  @Test
  void stopDisablesCleanly() {
    // No try-with-resources here, since "stop" disables the plug-ins during the test, and close()
    // is still called at the end.
    Harness h = Harness.start();
    h.line("stop");
    h.expect("Disabling VystormAntiXray");
    h.expect("Disabling VystormCore");
    assertFalse(h.plugin.isEnabled());
    // Once Core is disabled its API accessor returns an empty value.
    assertTrue(Vystorm.vystorm_core.CoreApi.api().isEmpty());
    h.close();
  }

  @Test
  void paperAntiXrayOnIsReportedAsAConflict() throws Exception {
    try (Harness h = Harness.start()) {
      h.tick(5).line("antixray status").expect("Paper anti-xray off");
      Files.createDirectories(h.folder().resolve("config"));
      // Enabling anti-xray in the Paper world defaults file and restarting makes both worlds
      // report Paper's anti-xray as active.
      Files.writeString(h.folder().resolve("config/paper-world-defaults.yml"), "anticheat:\n  anti-xray:\n    enabled: true\n");
      try (Harness again = h.restart()) {
        again.join("alice", "op");
        String names = "Paper anticheat.anti-xray (world), Paper anticheat.anti-xray (world_nether)";
        // The conflict is printed on the console and also sent to the operator alice.
        again.line("antixray on").expect("Another anti-xray is active: " + names);
        again.expect("[alice] Another anti-xray is active: " + names);
        again.line("antixray status").expect("Paper anti-xray on");
      }
    }
  }

  @Test
  void commandRules() {
    try (Harness h = Harness.start()) {
      h.line("antixray menu").expect("Only players can use this command.");
      // The prepare radius must lie between 0 and 1000000, so 2000000 is rejected.
      h.line("antixray prepare 2000000").expect("radius must be from 0 to 1000000.");
      h.line("antixray reset").expect("Missing <player>.");
      h.line("antixray forget all nope").expect("'nope' is not allowed here");
      h.line("antixray status now").expect("Too many arguments.");
      h.join("bob");
      var map = Bukkit.getCommandMap();
      // The console completes "st" to both sub-commands that start with it, and the vantixray
      // alias completes world names.
      assertEquals(java.util.List.of("status", "stats"), map.tabComplete(Bukkit.getConsoleSender(), "antixray st"));
      assertEquals(java.util.List.of("world", "world_nether"), map.tabComplete(Bukkit.getConsoleSender(), "vantixray world wor"));
      // bob lacks the permission, so he gets no completions at all.
      assertEquals(java.util.List.of(), map.tabComplete(Bukkit.getPlayerExact("bob"), "antixray st"));
    }
  }
}
