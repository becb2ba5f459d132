/*
 * Builds the admin section that lists online players with their masking state and offers actions
 * for one of them, both as a panel and as a chest menu used when panels are unavailable. Both
 * views rebuild their rows from the online players on every draw, filter and page them through
 * page, and read the chosen id, page and filter text from the shared PanelSession under PLAYER,
 * PAGE and FILTER. Actions never keep a Player object: act and chestAct look the target up again
 * by id at click time and check the admin permission before running, then redraw.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.FallbackContext;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Players currently on the server with their protection state, and the actions for one of them. The
 * list is paged and filtered, and the selection is kept as the player's id in the session. The panel
 * shows the rows on the left and the chosen player's actions on the right; without panels the
 * section falls back to a chest menu drawn by {@link #chest}.
 */
final class PlayersMenu {
    /**
     * Id under which register adds the panel.
     */
    static final String PANEL = "players";

    /** Session key for the chosen player's id. */
    static final String PLAYER = "player";

    /** Session key for the page; reset when the filter changes. */
    static final String PAGE = "page";

    /** Session key for the filter text. */
    static final String FILTER = "filter";

    /** Rows per page in the panel. */
    static final int SCREEN_ROWS = 5;

    /** Rows per chest page. */
    static final int HEADS = 45;

    /**
     * Head rows take slots 0 to 44; the controls use the bottom row, slots 45 to 53.
     */
    static final int SLOT_BACK = 45;
    static final int SLOT_STATE = 46;

    /** Not shown when the chosen player is the viewer and the viewer lacks the see permission. */
    static final int SLOT_SEE = 47;

    static final int SLOT_REVEAL = 48;

    /**
     * SLOT_RESET and SLOT_HINT share slot 49 without clashing, because the hint is drawn only when
     * nobody is chosen and reset only when somebody is.
     */
    static final int SLOT_RESET = 49;
    static final int SLOT_FORGET = 50;

    static final int SLOT_HINT = 49;

    private final FullMode plugin;
    private final AdminMenu admin;

    /**
     * State keys for one player: revealed, real or masked, followed by seeing when the player sees
     * through the filter.
     *
     * @param r the listed player
     * @return the state keys in reading order
     */
    static List<String> stateKeys(Row r) {
        // Revealed takes precedence unless the player sees through the filter. Example: masked
        // false, revealed true, seeing true gives players-real and then players-seeing; masked
        // true, revealed true, seeing false gives only players-revealed.
        List<String> keys = new ArrayList<>();
        keys.add(r.revealed() && !r.seeing()
            ? "menu.players-revealed"
            : !r.masked() ? "menu.players-real" : "menu.players-masked");
        if (r.seeing()) keys.add("menu.players-seeing");
        return keys;
    }

    /**
     * Finds the chosen player in the rendered rows by id.
     *
     * @param rows the rendered rows
     * @param id the chosen id as it arrives, or null
     * @return the chosen row, or null when nobody matches
     */
    static Row chosen(List<Row> rows, Object id) {
        // Ids are compared as text, since the session holds them as strings. Only the rows of the
        // current page are searched, so a choice on another page, or one hidden by the filter,
        // reads as nobody.
        if (id == null) return null;
        for (Row r : rows) if (r.id().toString().equals(id.toString())) return r;
        return null;
    }

    /** Rows of the online players, sorted by name regardless of case. */
    static List<Row> rows(Collection<? extends Player> online, Function<Player, Row> row) {
        // The list returned by toList cannot be modified.
        return online.stream()
            .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
            .map(row).toList();
    }

    PlayersMenu(FullMode plugin, AdminMenu admin) { this.plugin = plugin; this.admin = admin; }

    void register(Panels panels) {
        // Access needs the plugin enabled and the admin permission. Where panels cannot be shown,
        // the chest drawn by chest is used instead.
        panels.register(PANEL, PanelSpec.builder(plugin.lang().ref("menu.players-title"))
            .access(p -> plugin.owner.isEnabled() && p.hasPermission("vystormantixray.admin"))
            .render(this::render)
            .dialogFallback(true)
            .contextFallback(this::chest)
            .build());
    }

    /** One player with the state the menu shows. */
    Row row(Player p) {
        UUID id = p.getUniqueId();
        Viewer v = plugin.viewers.get(id);
        // Revealed needs a viewer entry; a player without one is listed as not revealed.
        return new Row(id, p.getName(), plugin.masked(p), v != null && v.revealAll, plugin.see.has(id));
    }

    /** The online players with their state, in the order the menu lists them. */
    List<Row> rows() { return rows(Bukkit.getOnlinePlayers(), this::row); }

    /**
     * The rows one page shows, keeping only names that contain the filter.
     *
     * @param rows every row of the section
     * @param filter the filter as the player typed it
     * @param index the asked page
     * @param size rows per page
     * @return the page
     */
    static MenuPage<Row> page(List<Row> rows, String filter, int index, int size) {
        // Filtering ignores case and surrounding spaces. An empty filter matches every name,
        // because any string contains the empty string.
        String needle = filter.strip().toLowerCase(Locale.ROOT);
        return MenuPage.of(rows.stream()
            .filter(r -> r.name().toLowerCase(Locale.ROOT).contains(needle)).toList(), size, index);
    }

    private MenuPage<Row> page(PanelSession session, int size) {
        // A page that was never stored reads as 0; a stale or too-large index is clamped by
        // MenuPage.of.
        Integer index = (Integer) session.get(PAGE);
        return page(rows(), filter(session), index == null ? 0 : index, size);
    }

    private static String filter(PanelSession session) {
        String value = (String) session.get(FILTER);
        return value == null ? "" : value;
    }

    /** A new filter starts on the first page with nobody chosen. */
    private static void setFilter(PanelSession session, String value) {
        // This keeps an old page index, or a choice the new filter hides, from carrying over.
        session.put(FILTER, value);
        session.put(PAGE, 0);
        session.remove(PLAYER);
    }

    /** State of one row in the viewer's language. */
    String stateLine(Player viewer, Row r) {
        List<String> parts = new ArrayList<>();
        for (String k : stateKeys(r)) parts.add(plugin.lang().plain(viewer, k));
        // The translated parts are joined with a middle dot.
        return String.join(" \u00b7 ", parts);
    }

    Panel render(PanelContext ctx) {
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        // Rows are rebuilt from the live player list at every render, so joins and quits show on
        // the next refresh.
        MenuPage<Row> page = page(ctx.session(), SCREEN_ROWS);
        List<Row> rows = page.items();
        Row sel = chosen(rows, ctx.session().get(PLAYER));

        Ui.ListView list = Ui.list("players")
            .empty(lang.ref("menu.players-none"))
            .selected(sel == null ? null : sel.id().toString())
            .items(rows, r -> Ui.listItem(r.id().toString(), r.name())
                .subtitle(stateLine(viewer, r))
                .icon(Ui.item(Material.PLAYER_HEAD)))
            .onSelect((a, key) -> {
                // The list key is the id as text, which is the form chosen compares against.
                a.session().put(PLAYER, (String) key);
                a.refresh();
                return Result.ok();
            });
        Ui.Box left = Ui.col().gap(6);
        left.grow(2);
        left.child(Ui.input(FILTER, lang.ref("menu.filter"))
            .value(filter(ctx.session()))
            .search((a, value) -> {
                setFilter(a.session(), (String) value);
                a.refresh();
                return Result.ok();
            }));
        Ui.Box nav = Ui.row();
        // The buttons capture the index as it was rendered, so a click moves one page from what
        // the admin saw.
        if (page.index() > 0) nav.child(Ui.button("previous").label("←").onClick(a -> {
            a.session().put(PAGE, page.index() - 1);
            a.refresh();
            return Result.ok();
        }));
        nav.child(Ui.text(page.label()));
        if (page.index() + 1 < page.count()) nav.child(Ui.button("next").label("→").onClick(a -> {
            a.session().put(PAGE, page.index() + 1);
            a.refresh();
            return Result.ok();
        }));
        left.child(nav);
        left.child(Ui.section(lang.ref("menu.players")).child(list));
        // Leaves for the admin panel.
        left.child(Ui.button("back").label(lang.ref("menu.back")).ghost().navigate("admin", ""));

        Ui.Box right = Ui.col().gap(6);
        right.grow(3);
        if (sel == null) {
            right.child(Ui.text(lang.ref(rows.isEmpty() ? "menu.players-none" : "menu.players-pick"))
                .style(Ui.TextStyle.MUTED));
        } else {
            String name = sel.name();
            UUID id = sel.id();
            right.child(Ui.heading(name).level(2));
            right.child(Ui.text(stateLine(viewer, sel)).style(Ui.TextStyle.MUTED));
            // Null means seen memory is off; otherwise index 0 holds the chunks and index 1 the
            // cells remembered for this player.
            int[] seen = plugin.seenCounts(id);
            right.child(Ui.text(seen == null
                    ? lang.ref("menu.players-memory-off")
                    : ctx.text("menu.players-memory", "chunks", seen[0], "cells", seen[1]))
                .style(Ui.TextStyle.MUTED));
            Ui.Section actions = Ui.section(lang.ref("menu.players-actions")).list();
            // An admin without the see permission gets no see toggle for themselves, while toggles
            // for other players stay.
            if (!id.equals(viewer.getUniqueId()) || viewer.hasPermission("vystormantixray.see"))
                actions.child(Ui.toggle("see", lang.ref("menu.players-see"))
                    .description(lang.ref("menu.players-see-desc"))
                    .value(sel.seeing())
                    .onChange((a, v) -> act(a, id, name, s ->
                        plugin.see(s, name, (Boolean) v ? "on" : "off"))));
            // Reveal and forget ask for confirmation before running; reset runs at once.
            actions
                .child(Ui.button("reveal").label(lang.ref("menu.players-reveal"))
                    .tooltip(lang.ref("menu.players-reveal-desc")).danger()
                    .confirm(lang.ref("menu.players-reveal-title"),
                        ctx.text("menu.players-reveal-question", "player", name))
                    .onClick(a -> act(a, id, name, s -> plugin.revealAll(s, name))))
                .child(Ui.button("reset").label(lang.ref("menu.players-reset"))
                    .tooltip(lang.ref("menu.players-reset-desc"))
                    .onClick(a -> act(a, id, name, s -> plugin.reset(s, name))))
                .child(Ui.button("forget").label(lang.ref("menu.players-forget"))
                    .tooltip(lang.ref("menu.players-forget-desc"))
                    .confirm(lang.ref("menu.players-forget"),
                        ctx.text("menu.forget-question", "player", name))
                    .onClick(a -> act(a, id, name, s -> plugin.forgetPlayer(s, id, name))));
            right.child(actions);
        }
        return Panel.page(lang.ref("menu.players-title"))
            .icon(Ui.item(Material.PLAYER_HEAD))
            .size(Panel.Size.LARGE)
            .children(Ui.row().gap(8).children(left, right));
    }

    /** Runs an action on a player found again by id at the moment of the click. */
    private Result act(PanelAction a, UUID id, String name, Consumer<Player> run) {
        Player viewer = a.player();
        // Checked again at click time, since the plugin may have been disabled or the permission
        // removed after the page was drawn.
        if (!plugin.owner.isEnabled() || !viewer.hasPermission("vystormantixray.admin"))
            return Result.error(plugin.lang().plain(viewer, "see.others-need-admin"));

        // The target has left, so refreshing drops them from the list before the error is
        // returned.
        if (Bukkit.getPlayer(id) == null) {
            a.refresh();
            return Result.error(plugin.lang().plain(viewer, "unknown-player", "player", name));
        }
        // The action receives the clicking admin; the target is fixed by the name or id captured
        // when the page was drawn.
        run.accept(viewer);
        a.refresh();
        return Result.ok();
    }

    /** The chest menu shown when panels are not available. */
    void chest(Player p, FallbackContext ctx) { draw(p, ctx); }

    /** Draws the chest menu for an online admin. */
    private void draw(Player p, FallbackContext ctx) {
        // draw is reached again from click, prompt and dialog callbacks, so a player who has gone
        // offline or lost admin gets nothing.
        if (!p.isOnline() || !p.hasPermission("vystormantixray.admin")) return;
        Lang lang = plugin.lang();
        PanelSession session = ctx.session();
        // With HEADS rows per page, the heads stay within slots 0 to 44, clear of the control row.
        MenuPage<Row> page = page(session, HEADS);
        List<Row> rows = page.items();
        Row sel = chosen(rows, session.get(PLAYER));
        AdminMenu.Chest c = AdminMenu.Chest.create(plugin, p, lang.component(p, "menu.players-title"));

        int slot = 0;
        for (Row r : rows) {
            // The chosen row is shown as a name tag instead of a head.
            boolean on = sel != null && sel.id().equals(r.id());
            List<String> lore = new ArrayList<>();
            lore.add(stateLine(p, r));
            lore.add(lang.plain(p, on ? "menu.players-selected" : "menu.players-click"));
            c.put(plugin, slot++, on ? Material.NAME_TAG : Material.PLAYER_HEAD,
                Component.text(r.name()), lore, q -> {
                    // Choosing stores the id as text, as the panel does, and draws the chest anew.
                    session.put(PLAYER, r.id().toString());
                    draw(q, ctx);
                });
        }

        c.put(plugin, SLOT_BACK, Material.ARROW, lang.component(p, "menu.back"),
            List.of(), admin::open);

        // Slots 51 and 53 hold the page arrows, each shown only where a page exists in that
        // direction; slot 52 holds the filter.
        if (page.index() > 0)
            c.put(plugin, 51, Material.ARROW, Component.text("← " + page.label()), List.of(), q -> {
                session.put(PAGE, page.index() - 1);
                draw(q, ctx);
            });
        // The filter's lore shows the page label and the current text. The prompt applies new text
        // through setFilter, redraws on cancel as well, and is given a check for the admin
        // permission.
        c.put(plugin, 52, Material.NAME_TAG, lang.component(p, "menu.filter"),
            List.of(page.label(), filter(session)), q -> plugin.core().dialogs().prompt(
                plugin.owner, q, lang.plain(q, "menu.filter"), lang.plain(q, "menu.filter"),
                filter(session), value -> {
                    setFilter(session, value);
                    draw(q, ctx);
                }, () -> draw(q, ctx),
                viewer -> viewer.hasPermission("vystormantixray.admin")));
        if (page.index() + 1 < page.count())
            c.put(plugin, 53, Material.ARROW, Component.text(page.label() + " →"), List.of(), q -> {
                session.put(PAGE, page.index() + 1);
                draw(q, ctx);
            });

        // With nobody chosen, the hint takes slot 49 and the actions for a single player are
        // skipped.
        if (sel == null) {
            c.put(plugin, SLOT_HINT, Material.PAPER,
                lang.component(p, rows.isEmpty() ? "menu.players-none" : "menu.players-pick"), List.of(), null);
            c.show(p);
            return;
        }
        String name = sel.name();
        UUID id = sel.id();

        // The state book has no click action.
        c.put(plugin, SLOT_STATE, Material.BOOK, Component.text(name), List.of(stateLine(p, sel)), null);

        // Not shown when the chosen player is the viewer and the viewer lacks the see permission
        if (!id.equals(p.getUniqueId()) || p.hasPermission("vystormantixray.see"))
            c.put(plugin, SLOT_SEE, sel.seeing() ? Material.SPYGLASS : Material.STONE,
                lang.component(p, sel.seeing() ? "menu.players-chest-see-on" : "menu.players-chest-see-off",
                    "player", name),
                List.of(lang.plain(p, "menu.players-see-desc")),
                q -> chestAct(q, ctx, id, name, s -> plugin.see(s, name, sel.seeing() ? "off" : "on")));

        // The lore already shows the confirmation question, and confirm asks it again before
        // anything runs.
        c.put(plugin, SLOT_REVEAL, Material.TNT, lang.component(p, "menu.players-reveal"),
            List.of(lang.plain(p, "menu.players-reveal-question", "player", name)),
            q -> confirm(q, ctx, id, name, "menu.players-reveal", "menu.players-reveal-question",
                s -> plugin.revealAll(s, name)));

        // Reset needs no confirmation and runs through chestAct directly.
        c.put(plugin, SLOT_RESET, Material.CLOCK, lang.component(p, "menu.players-reset"),
            List.of(lang.plain(p, "menu.players-reset-desc")),
            q -> chestAct(q, ctx, id, name, s -> plugin.reset(s, name)));
        c.put(plugin, SLOT_FORGET, Material.BUCKET, lang.component(p, "menu.players-forget"),
            List.of(lang.plain(p, "menu.players-forget-desc")),
            q -> confirm(q, ctx, id, name, "menu.players-forget", "menu.forget-question",
                s -> plugin.forgetPlayer(s, id, name)));

        c.show(p);
    }

    /** A confirm dialog always ends back in the chest menu, whatever the answer was. */
    private void confirm(Player p, FallbackContext ctx, UUID id, String name,
                         String title, String question, Consumer<Player> run) {
        // Either answer returns to the chest: yes runs the action through chestAct, which redraws,
        // and no only redraws. The last argument checks the admin permission.
        plugin.core().dialogs().confirm(plugin.owner, p,
            plugin.lang().plain(p, title),
            plugin.lang().plain(p, question, "player", name),
            () -> chestAct(p, ctx, id, name, run),
            () -> draw(p, ctx),
            q -> q.hasPermission("vystormantixray.admin"));
    }

    /** Runs a chest menu action on a player found again by id, then redraws the menu. */
    private void chestAct(Player q, FallbackContext ctx, UUID id, String name, Consumer<Player> run) {
        // Without admin, nothing runs and the chest is not redrawn.
        if (!q.hasPermission("vystormantixray.admin")) return;
        if (Bukkit.getPlayer(id) == null) plugin.lang().send(q, "unknown-player", "player", name);
        else run.accept(q);
        // The chest is redrawn after the action, so the state line shows its effect.
        draw(q, ctx);
    }

    /** One line per online player. */
    record Row(UUID id, String name, boolean masked, boolean revealed, boolean seeing) {}
}
