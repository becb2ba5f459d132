/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * The console: every line the server shows goes through {@link #print}; console lines come in
 * through {@link #line} and run on the main thread.
 */
public final class Console {
  private static volatile Consumer<String> sink = System.out::println;
  private static final Map<String, Consumer<String[]>> LINES = new ConcurrentHashMap<>();
  private static final ConcurrentLinkedQueue<String> PENDING = new ConcurrentLinkedQueue<>();

  private Console() {}

  /** Shows one line. */
  public static void print(String line) {
    Consumer<String> s = sink;
    synchronized (Console.class) { s.accept(line); }
  }

  /** Sends all output to the consumer instead (null: back to standard output). */
  public static void capture(Consumer<String> to) { sink = to == null ? System.out::println : to; }

  /** Adds a console line word; the handler gets the words after it. */
  public static void register(String word, Consumer<String[]> handler) { LINES.put(word.toLowerCase(Locale.ROOT), handler); }

  /** Runs a console line now when on the main thread, else queues it for the next tick. */
  public static void line(String text) {
    CraftServer s = CraftServer.get();
    if (s != null && s.isPrimaryThread()) run(text); else PENDING.add(text);
  }

  /** Runs the queued lines (main thread, each tick). */
  static void runPending() {
    for (String t; (t = PENDING.poll()) != null; ) run(t);
  }

  private static void run(String text) {
    String t = text.strip();
    if (t.startsWith("/")) t = t.substring(1);
    if (t.isEmpty()) return;
    String[] words = t.split("\\s+");
    Consumer<String[]> h = LINES.get(words[0].toLowerCase(Locale.ROOT));
    try {
      if (h != null) h.accept(Arrays.copyOfRange(words, 1, words.length));
      else CraftServer.get().consoleCommand(t);
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      print("Bad line '" + t + "': " + (e.getMessage() == null ? e : e.getMessage()));
    } catch (RuntimeException e) {
      CraftServer.get().getLogger().log(java.util.logging.Level.SEVERE, "Console line '" + t + "' failed", e);
    }
  }

  /** Forgets the registered lines and queued input (server stop). */
  static void reset() { LINES.clear(); PENDING.clear(); }
}
