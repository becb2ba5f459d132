/* Stand-in for Vystorm Core's admin service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.admin;

import Vystorm.vystorm_core.VystormCore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

/** The admin hub's module registry and the update check. */
public final class AdminService {
  private record Owned(Plugin owner, AdminModule module) {}

  private final Map<String, Owned> modules = new ConcurrentHashMap<>();
  private final Updates updates;

  public AdminService(VystormCore core) {
    updates = new Updates(core.getLogger());
  }

  public Updates updates() {
    return updates;
  }

  /** Lists the module in the hub (a module with the same id is replaced). */
  public void register(Plugin owner, AdminModule module) {
    modules.put(module.id(), new Owned(owner, module));
  }

  /** The modules of enabled plug-ins, by title. */
  public List<AdminModule> modules() {
    return modules.values().stream().filter(o -> o.owner().isEnabled()).map(Owned::module)
        .sorted(java.util.Comparator.comparing(AdminModule::title)).toList();
  }

  public void stop() {
    modules.clear();
  }
}
