/* Stand-in for Vystorm Core's API facade, written for this project's tests and console; not the real Core. */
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

/** Core's services, one accessor each. */
public interface API {
  LangService lang();
  CommandService command();
  Tasks tasks();
  Priority priority();
  SurveyService survey();
  BlockService blocks();
  DataService data();
  SettingsService settings();
  AdminService admin();
  GuiService gui();
  DialogService dialogs();
  CompatService compat();
  PackageService packages();
}
