package at.pelnolin.vystormantixray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server booted in-process in a folder, with Core and this plug-in (from the test class
 * path) enabled. The calling thread is the server's main thread: {@link #tick} drives it and
 * {@link #line} runs console lines. Everything printed is captured; {@link #expect} checks it.
 */
public final class Harness implements AutoCloseable {
  public final CraftServer server;
  public final JavaPlugin plugin;
  private final Path folder;
  private final boolean temp;
  private final List<String> out = new CopyOnWriteArrayList<>();
  private int mark;

  private Harness(Path folder, boolean temp) {
    this.folder = folder;
    this.temp = temp;
    Console.capture(l -> {
      out.add(l);
      if (Boolean.getBoolean("harness.echo")) System.out.println(l);
    });
    server = new CraftServer(folder.toFile());
    server.loadPlugins();
    try {
      File classes = new File(AntiXrayPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      plugin = server.loadPlugin(classes, Harness.class.getClassLoader());
    } catch (java.net.URISyntaxException e) {
      throw new IllegalStateException(e);
    }
    server.enablePlugins();
  }

  /** Boots in a new temporary folder (deleted by {@link #close}). */
  public static Harness start() {
    try {
      return new Harness(Files.createTempDirectory("antixray-test"), true);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Stops this server and boots a new one in the same folder (the disk state carries over). */
  public Harness restart() {
    server.stop();
    return new Harness(folder, temp);
  }

  public Path folder() { return folder; }

  /** Runs one console line now. */
  public Harness line(String text) {
    Console.line(text);
    return this;
  }

  /** Runs n ticks. */
  public Harness tick(int n) {
    for (int i = 0; i < n; i++) server.tick();
    return this;
  }

  /** Joins a player ({@code join name flags...}) and lets his chunks arrive. */
  public CraftPlayer join(String name, String... flags) {
    line(("join " + name + " " + String.join(" ", flags)).strip());
    tick(40);
    return (CraftPlayer) server.getPlayerExact(name);
  }

  /** Every line printed so far. */
  public List<String> output() { return List.copyOf(out); }

  /** The lines printed since the last {@link #expect} or {@link #since} (and moves past them). */
  public List<String> since() {
    List<String> l = List.copyOf(out.subList(mark, out.size()));
    mark = out.size();
    return l;
  }

  /** The first line since the last check that contains the text; fails with the output otherwise. */
  public String expect(String text) {
    for (int i = mark; i < out.size(); i++) {
      if (out.get(i).contains(text)) {
        mark = i + 1;
        return out.get(i);
      }
    }
    throw new AssertionError("no line with '" + text + "' in:\n" + String.join("\n", out.subList(mark, out.size())));
  }

  /** Fails when a line since the last check contains the text. */
  public void expectNone(String text) {
    for (String l : out.subList(mark, out.size())) if (l.contains(text)) throw new AssertionError("unexpected line: " + l);
  }

  /** Stops the server, restores the console and deletes a temporary folder. */
  @Override public void close() {
    server.stop();
    Console.capture(null);
    if (!temp) return;
    try (Stream<Path> s = Files.walk(folder)) {
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException ignored) {
      // a leftover temporary folder does no harm
    }
  }
}
