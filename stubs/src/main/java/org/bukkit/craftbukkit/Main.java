/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts the stand-in server in the working directory and reads console lines from standard input. */
public final class Main {
  private Main() {}

  public static void main(String[] args) throws InterruptedException {
    CraftServer s = new CraftServer(new File("."));
    s.loadPlugins();
    s.enablePlugins();
    Console.print("Done. Console lines: stop, join <name> [op] [legacy], quit, as, perm, tp, gamemode, break, place, explode, fill, "
        + "click, panel, answer, client, or a command.");
    Thread in = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null; ) Console.line(l);
      } catch (IOException e) {
        Console.print("Console input failed: " + e.getMessage());
      }
      Console.line("stop");
    }, "console input");
    in.setDaemon(true);
    in.start();
    long next = System.nanoTime();
    while (!s.isStopped()) {
      s.tick();
      next += 50_000_000L;
      long wait = next - System.nanoTime();
      if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
      else next = System.nanoTime();
    }
    System.exit(0);
  }
}
