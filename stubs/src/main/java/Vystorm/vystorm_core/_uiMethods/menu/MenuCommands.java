/* Stand-in for Vystorm Core's /vmenu and /vadmin commands, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.menu;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core.lang.Texts;
import Vystorm.vystorm_core.panel.GuiService;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Core's player menu {@code /vmenu [page]} (the pages listed with {@code PanelSpec.Builder.menu}, by
 * category; picking one opens it) and admin hub {@code /vadmin [module]} (the admin modules the player
 * has the permission of; picking one runs its open command as the player). Both answer in chat.
 */
public final class MenuCommands {
  private final VystormCore core;
  private final GuiService gui;

  public MenuCommands(VystormCore core, GuiService gui) {
    this.core = core;
    this.gui = gui;
    Bukkit.getCommandMap().register("vystormcore", new Cmd("vmenu", this::menu));
    Bukkit.getCommandMap().register("vystormcore", new Cmd("vadmin", this::admin));
  }

  private void menu(Player p, String[] args) {
    List<GuiService.Registered> pages = gui.menu(p);
    if (args.length == 0) {
      if (pages.isEmpty()) {
        p.sendMessage("No menu pages are available to you.");
        return;
      }
      p.sendMessage("Menu (open one with /vmenu <page>):");
      MenuCategory last = null;
      for (GuiService.Registered r : pages) {
        if (r.category() != last) p.sendMessage((last = r.category()) + ":");
        p.sendMessage("  [" + r.key() + "] " + Texts.resolve(r.label(), p));
      }
      return;
    }
    List<GuiService.Registered> hits = new ArrayList<>();
    for (GuiService.Registered r : pages) {
      if (r.key().equalsIgnoreCase(args[0]) || r.id().equalsIgnoreCase(args[0])) hits.add(r);
    }
    if (hits.size() != 1) p.sendMessage((hits.isEmpty() ? "Unknown menu page: " : "More than one page is called ") + args[0]);
    else if (gui.open(p, hits.get(0)) == PanelOpenResult.NONE) p.sendMessage("That page cannot be opened.");
  }

  private void admin(Player p, String[] args) {
    List<AdminModule> modules = new ArrayList<>();
    for (AdminModule m : core.admin().modules()) if (p.hasPermission(m.permission())) modules.add(m);
    if (args.length == 0) {
      p.sendMessage(modules.isEmpty() ? "No admin modules are available to you." : "Admin modules (open one with /vadmin <module>):");
      for (AdminModule m : modules) p.sendMessage("  [" + m.id() + "] " + m.title() + " (" + m.pluginName() + ")");
      return;
    }
    for (AdminModule m : modules) {
      if (m.id().equalsIgnoreCase(args[0])) {
        p.performCommand(m.openCommand());
        return;
      }
    }
    p.sendMessage("Unknown admin module: " + args[0]);
  }

  /** A player command of Core; it answers only while Core is enabled. */
  private final class Cmd extends Command {
    private final BiConsumer<Player, String[]> run;

    Cmd(String name, BiConsumer<Player, String[]> run) {
      super(name);
      this.run = run;
    }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
      if (!core.isEnabled()) sender.sendMessage("This command is not available while VystormCore is disabled.");
      else if (sender instanceof Player p) run.accept(p, args);
      else sender.sendMessage("Only players can use /" + label + ".");
      return true;
    }
  }
}
