/* Stand-in for Vystorm Core's data service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.knownplayers;

import Vystorm.vystorm_core.VystormCore;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Known players (kept in Core's data folder across restarts) and file helpers. */
public final class DataService {
  private final VystormCore core;
  private final KnownPlayers known = new KnownPlayers();
  private final Files files = new Files();
  private final Path store;

  public DataService(VystormCore core) {
    this.core = core;
    this.store = core.getDataFolder().toPath().resolve("known-players.txt");
    load();
    core.getServer().getPluginManager().registerEvent(PlayerJoinEvent.class, new Listener() {},
        EventPriority.MONITOR, (l, e) -> {
          if (e instanceof PlayerJoinEvent join) joined(join.getPlayer().getUniqueId(), join.getPlayer().getName());
        }, core);
  }

  public KnownPlayers knownPlayers() {
    return known;
  }

  public Files files() {
    return files;
  }

  private void load() {
    try {
      if (!java.nio.file.Files.exists(store)) return;
      for (String line : java.nio.file.Files.readAllLines(store, StandardCharsets.UTF_8)) {
        String[] p = line.split(" ", 2);
        if (p.length == 2) known.byId.put(UUID.fromString(p[0]), new KnownPlayer(UUID.fromString(p[0]), p[1]));
      }
    } catch (IOException | RuntimeException e) {
      core.getLogger().warning("Known players could not be read (" + e + "); the list starts empty.");
    }
  }

  private void joined(UUID id, String name) {
    KnownPlayer now = new KnownPlayer(id, name);
    if (now.equals(known.byId.put(id, now))) return;
    StringBuilder out = new StringBuilder();
    known.byId.values().forEach(k -> out.append(k.id()).append(' ').append(k.name()).append('\n'));
    try {
      java.nio.file.Files.createDirectories(store.getParent());
      files.write(store, out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      core.getLogger().warning("Known players could not be saved: " + e);
    }
  }

  public void stop() {}
}
