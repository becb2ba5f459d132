/* Stand-in for the Vystorm Core plug-in, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._coreMethods.eventRegulator.Priority;
import Vystorm.vystorm_core._uiMethods.admin.AdminService;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.blocks.BlockService;
import Vystorm.vystorm_core.commands.CommandService;
import Vystorm.vystorm_core.compat.CompatService;
import Vystorm.vystorm_core.knownplayers.DataService;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.packet.PackageService;
import Vystorm.vystorm_core.panel.DialogService;
import Vystorm.vystorm_core.panel.GuiService;
import Vystorm.vystorm_core.schedule.Tasks;
import Vystorm.vystorm_core.survey.SurveyService;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

/** The Core plug-in: builds its services on enable (each starts itself) and stops them on disable. */
public class VystormCore extends JavaPlugin implements API {
  private static volatile VystormCore instance;
  private final List<Runnable> stops = new ArrayList<>();
  private LangService lang;
  private CommandService command;
  private Tasks tasks;
  private Priority priority;
  private SurveyService survey;
  private BlockService blocks;
  private DataService data;
  private SettingsService settings;
  private AdminService admin;
  private GuiService gui;
  private DialogService dialogs;
  private CompatService compat;
  private PackageService packages;

  /** The enabled Core, or null. */
  public static VystormCore get() {
    return instance;
  }

  @Override
  public void onEnable() {
    instance = this;
    lang = new LangService(this);
    stops.add(lang::stop);
    tasks = new Tasks(this);
    stops.add(tasks::stop);
    priority = new Priority(this);
    stops.add(priority::stop);
    command = new CommandService(this);
    stops.add(command::stop);
    blocks = new BlockService(this);
    stops.add(blocks::stop);
    data = new DataService(this);
    stops.add(data::stop);
    settings = new SettingsService(this);
    stops.add(settings::stop);
    admin = new AdminService(this);
    stops.add(admin::stop);
    survey = new SurveyService(this);
    stops.add(survey::stop);
    CoreApi.offer("world-survey");
    gui = new GuiService(this);
    stops.add(gui::stop);
    CoreApi.offer("panel-fallback-context");
    dialogs = new DialogService(this);
    stops.add(dialogs::stop);
    compat = new CompatService(this);
    stops.add(compat::stop);
    packages = new PackageService(this);
    stops.add(packages::stop);
  }

  @Override
  public void onDisable() {
    CoreApi.withdrawAll();
    for (int i = stops.size() - 1; i >= 0; i--) {
      try {
        stops.get(i).run();
      } catch (RuntimeException e) {
        getLogger().warning("Stopping a Core service failed: " + e);
      }
    }
    stops.clear();
    instance = null;
  }

  @Override public LangService lang() { return lang; }
  @Override public CommandService command() { return command; }
  @Override public Tasks tasks() { return tasks; }
  @Override public Priority priority() { return priority; }
  @Override public SurveyService survey() { return survey; }
  @Override public BlockService blocks() { return blocks; }
  @Override public DataService data() { return data; }
  @Override public SettingsService settings() { return settings; }
  @Override public AdminService admin() { return admin; }
  @Override public GuiService gui() { return gui; }
  @Override public DialogService dialogs() { return dialogs; }
  @Override public CompatService compat() { return compat; }
  @Override public PackageService packages() { return packages; }
}
