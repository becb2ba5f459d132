/* Stand-in for Vystorm Core's panel service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.menu.MenuCommands;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.Text;
import Vystorm.vystorm_core.lang.Texts;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Pages registered per owner and id. An open page is shown as lines in the player's chat, each node
 * that can be acted on with its id; the console line {@code panel <name> <node id> [value]} acts on
 * the player's open page. Legacy clients, which show no panels, get the owner's chest fallback.
 */
public final class GuiService implements PanelsInterface {
  private final VystormCore core;
  /** Owner name → page id → spec, in registration order. */
  private final Map<String, Map<String, Registered>> pages = new ConcurrentHashMap<>();
  /** Player → "owner:page" → session. */
  private final Map<UUID, Map<String, Session>> sessions = new ConcurrentHashMap<>();
  /** Player → the page open in his chat. */
  private final Map<UUID, View> open = new ConcurrentHashMap<>();

  public GuiService(VystormCore core) {
    this.core = core;
    Console.register("panel", this::line);
    new MenuCommands(core, this);
  }

  public void stop() {
    pages.clear();
    open.clear();
    sessions.clear();
  }

  public PanelsInterface panels() { return this; }

  @Override public Panels of(Plugin owner) { return new Owned(owner); }

  /** A page spec with its owner and id. */
  public record Registered(Plugin owner, String id, PanelSpec spec) {
    /** The key /vmenu picks the page by. */
    public String key() { return owner.getName().toLowerCase(java.util.Locale.ROOT) + ":" + id; }

    public MenuCategory category() { return spec.category; }

    public Object label() { return spec.menuLabel; }
  }

  /** The pages listed in Core's player menu that this player may open, by category. */
  public List<Registered> menu(Player p) {
    List<Registered> out = new ArrayList<>();
    for (Map<String, Registered> m : pages.values()) {
      for (Registered r : m.values()) if (r.spec.category != null && allowed(r, p)) out.add(r);
    }
    out.sort((a, b) -> a.spec.category.compareTo(b.spec.category));
    return out;
  }

  private static boolean allowed(Registered r, Player p) {
    return r.owner.isEnabled() && r.spec.access.test(p);
  }

  /** Opens a registered page: access check, then the panel in chat or, for a legacy client, the fallback. */
  public PanelOpenResult open(Player p, Registered r) {
    if (!p.isOnline() || !allowed(r, p)) return PanelOpenResult.NONE;
    Session s = sessions.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentHashMap<>())
        .computeIfAbsent(r.key(), k -> new Session());
    if (p instanceof CraftPlayer c && c.isLegacy()) {
      open.remove(p.getUniqueId());
      if (r.spec.contextFallback != null) r.spec.contextFallback.accept(p, () -> s);
      else if (r.spec.fallback != null) r.spec.fallback.accept(p);
      else return PanelOpenResult.NONE;
      return PanelOpenResult.FALLBACK;
    }
    if (r.spec.render == null) return PanelOpenResult.NONE;
    View v = new View(r, p, s);
    open.put(p.getUniqueId(), v);
    v.render();
    return PanelOpenResult.PANEL;
  }

  /** {@code panel <name> <node id> [value]}: acts on the player's open page. */
  private void line(String[] args) {
    if (args.length < 2) {
      Console.print("usage: panel <name> <node id> [value]");
      return;
    }
    Player p = Bukkit.getPlayerExact(args[0]);
    View v = p == null ? null : open.get(p.getUniqueId());
    if (v == null || v.player != p) {
      Console.print("panel: " + args[0] + " has no open panel");
      return;
    }
    Ui.Node node = v.actions.get(args[1]);
    if (node == null) {
      Console.print("panel: no node " + args[1] + " on " + v.page.key() + " (nodes: " + String.join(", ", v.actions.keySet()) + ")");
      return;
    }
    String value = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
    v.report(node.act(v, value));
  }

  private final class Owned implements Panels {
    private final Plugin owner;

    Owned(Plugin owner) { this.owner = owner; }

    @Override public void register(String id, PanelSpec spec) {
      pages.computeIfAbsent(owner.getName(), k -> new LinkedHashMap<>()).put(id, new Registered(owner, id, spec));
    }

    @Override public PanelOpenResult open(Player p, String id) {
      Registered r = pages.getOrDefault(owner.getName(), Map.of()).get(id);
      return r == null || r.owner != owner ? PanelOpenResult.NONE : GuiService.this.open(p, r);
    }
  }

  /** A player's session for one page. */
  private static final class Session implements PanelSession {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override public Object get(String key) { return values.get(key); }

    @Override public void put(String key, Object value) {
      if (value == null) values.remove(key);
      else values.put(key, value);
    }

    @Override public void remove(String key) { values.remove(key); }
  }

  /** A page open for one player: what render and actions get, and the target the nodes show into. */
  final class View implements PanelContext, PanelAction {
    private final Registered page;
    private final Player player;
    private final Session session;
    private final Map<String, Ui.Node> actions = new HashMap<>();
    private final List<String> lines = new ArrayList<>();

    View(Registered page, Player player, Session session) {
      this.page = page;
      this.player = player;
      this.session = session;
    }

    @Override public Player player() { return player; }

    @Override public PanelSession session() { return session; }

    @Override public Text text(String key, Object... nameValue) {
      Lang lang = core.lang().of(page.owner);
      return (lang != null ? lang : core.lang().register(page.owner)).text(key, nameValue);
    }

    /** Renders the page again and shows it, if it is still the player's open page. */
    @Override public void refresh() {
      if (open.get(player.getUniqueId()) == this && player.isOnline()) render();
    }

    void render() {
      Panel panel = page.spec.render.apply(this);
      actions.clear();
      lines.clear();
      panel.show(this);
      if (page.spec.dialogFallback) lines.add("(dialog fallback allowed)");
      lines.forEach(player::sendMessage);
    }

    void line(String text) { lines.add(text); }

    void act(String id, Ui.Node node) { actions.put(id, node); }

    String text(Object t) { return Texts.resolve(t, player); }

    /** Shows an error result to the player who acted. */
    void report(Result r) {
      if (r != null && r.error != null) player.sendMessage(r.error);
    }

    /** Opens another page of the same owner. */
    void navigate(String id) {
      Registered r = pages.getOrDefault(page.owner.getName(), Map.of()).get(id);
      if (r != null) GuiService.this.open(player, r);
    }

    /** Asks through a dialog; yes runs the action if the page's access still holds, no shows the page again. */
    void confirm(String title, String question, Runnable yes) {
      core.dialogs().confirm(page.owner, player, title, question, yes, this::refresh, page.spec.access);
    }
  }
}
