/* Stand-in for Vystorm Core's staged event bus, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** Registers handlers at a stage on the server's event bus; they go away with their plug-in. */
public final class StageBus {
  StageBus() {}

  public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<? super E> handler) {
    Bukkit.getPluginManager().registerEvent(type, new Listener() {}, stage.priority, (listener, event) -> {
      if (!type.isInstance(event)) return;
      if (stage == EventStage.OBSERVE && event instanceof Cancellable c && c.isCancelled()) return;
      handler.accept(type.cast(event));
    }, owner);
  }
}
