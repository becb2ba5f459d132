/* Stand-in for Vystorm Core's task service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.schedule;

import Vystorm.vystorm_core.VystormCore;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Hands out task groups on the Bukkit scheduler, owned by the asking plug-in. */
public final class Tasks {
  private final VystormCore core;

  public Tasks(VystormCore core) {
    this.core = core;
  }

  public TaskGroup of(Plugin owner, String groupName) {
    return new TaskGroup() {
      @Override
      public void now(Runnable task) {
        Bukkit.getScheduler().runTask(owner, guarded(task));
      }

      @Override
      public void timer(long delayTicks, long periodTicks, Runnable task) {
        Bukkit.getScheduler().runTaskTimer(owner, guarded(task), delayTicks, periodTicks);
      }

      private Runnable guarded(Runnable task) {
        return () -> {
          try {
            task.run();
          } catch (RuntimeException failure) {
            core.getLogger().log(Level.WARNING, "A task of " + owner.getName() + "/" + groupName + " failed", failure);
          }
        };
      }
    };
  }

  public void stop() {}
}
