/* Stand-in for Vystorm Core's panel nodes, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import org.bukkit.Material;

/**
 * Factories for the nodes of a panel page. A shown page is a list of chat lines; each node that can
 * be acted on shows its id in brackets, which the console line {@code panel <name> <id> [value]} names.
 */
public final class Ui {
  private Ui() {}

  /** How a text node is set. */
  public enum TextStyle { NORMAL, MUTED }

  public static Toggle toggle(String id, Object label) { return new Toggle(id, label); }
  public static Button button(String id) { return new Button(id); }
  public static Section section(Object title) { return new Section(title); }
  public static Text text(Object content) { return new Text(content); }
  public static Heading heading(String content) { return new Heading(content); }
  public static ListView list(String id) { return new ListView(id); }
  public static ListItem listItem(String key, String title) { return new ListItem(key, title); }
  public static Input input(String id, Object label) { return new Input(id, label); }
  public static Box col() { return new Box(); }
  public static Box row() { return new Box(); }
  public static Icon item(Material m) { return new Icon(); }

  /** A part of a page: it adds its lines to the view and registers itself when it can be acted on. */
  public abstract static class Node {
    abstract void show(GuiService.View v, String indent);

    /** Acts on this node with the console's value (null when none was given). */
    Result act(GuiService.View v, String value) { return Result.error("not actionable"); }
  }

  /** An item icon (text panels do not show icons). */
  public static final class Icon {}

  /** An on/off switch. */
  public static final class Toggle extends Node {
    private final String id;
    private final Object label;
    private Object description;
    private boolean value;
    private BiFunction<PanelAction, Object, Result> onChange;

    Toggle(String id, Object label) { this.id = id; this.label = label; }
    public Toggle description(Object d) { description = d; return this; }
    public Toggle value(boolean on) { value = on; return this; }
    public Toggle onChange(BiFunction<PanelAction, Object, Result> f) { onChange = f; return this; }

    @Override void show(GuiService.View v, String indent) {
      v.act(id, this);
      v.line(indent + "[toggle " + id + ": " + (value ? "on" : "off") + "] " + v.text(label)
          + (description == null ? "" : " - " + v.text(description)));
    }

    @Override Result act(GuiService.View v, String given) {
      boolean next;
      if (given == null) next = !value;
      else if (given.equalsIgnoreCase("true") || given.equalsIgnoreCase("on")) next = true;
      else if (given.equalsIgnoreCase("false") || given.equalsIgnoreCase("off")) next = false;
      else return Result.error("toggle value must be true or false: " + given);
      return onChange == null ? Result.ok() : onChange.apply(v, next);
    }
  }

  /** A clickable button; it may open another page of the same owner and may ask first. */
  public static final class Button extends Node {
    private final String id;
    private Object label, tooltip, confirmTitle, question;
    private Function<PanelAction, Result> onClick;
    private String navigate;
    private String style = "";

    Button(String id) { this.id = id; label = id; }
    public Button label(Object l) { label = l; return this; }
    public Button onClick(Function<PanelAction, Result> f) { onClick = f; return this; }
    public Button tooltip(Object t) { tooltip = t; return this; }
    public Button navigate(String panelId, String argument) { navigate = panelId; return this; }
    public Button ghost() { style = " (ghost)"; return this; }
    public Button danger() { style = " (danger)"; return this; }
    public Button confirm(Object title, Object question) {
      confirmTitle = title;
      this.question = question;
      return this;
    }

    @Override void show(GuiService.View v, String indent) {
      v.act(id, this);
      v.line(indent + "[button " + id + "] " + v.text(label) + style
          + (navigate == null ? "" : " -> " + navigate)
          + (tooltip == null ? "" : " - " + v.text(tooltip)));
    }

    @Override Result act(GuiService.View v, String given) {
      if (confirmTitle == null) return click(v);
      v.confirm(v.text(confirmTitle), v.text(question), () -> v.report(click(v)));
      return Result.ok();
    }

    private Result click(GuiService.View v) {
      if (navigate != null) v.navigate(navigate);
      return onClick == null ? Result.ok() : onClick.apply(v);
    }
  }

  /** A titled group of nodes. */
  public static final class Section extends Node {
    private final Object title;
    private final List<Node> children = new ArrayList<>();
    private boolean list;

    Section(Object title) { this.title = title; }
    public Section list() { list = true; return this; }
    public Section child(Node n) { children.add(n); return this; }

    @Override void show(GuiService.View v, String indent) {
      v.line(indent + v.text(title) + ":");
      for (Node n : children) n.show(v, indent + (list ? "  - " : "  "));
    }
  }

  /** A line of text. */
  public static final class Text extends Node {
    private final Object content;
    private TextStyle style = TextStyle.NORMAL;

    Text(Object content) { this.content = content; }
    public Text style(TextStyle s) { style = s; return this; }

    @Override void show(GuiService.View v, String indent) {
      v.line(indent + (style == TextStyle.MUTED ? "(" + v.text(content) + ")" : v.text(content)));
    }
  }

  /** A heading line. */
  public static final class Heading extends Node {
    private final String content;
    private int level = 1;

    Heading(String content) { this.content = content; }
    public Heading level(int level) { this.level = level; return this; }

    @Override void show(GuiService.View v, String indent) {
      v.line(indent + "#".repeat(Math.max(1, level)) + " " + content);
    }
  }

  /** One row of a list view; its key is what a selection passes on. */
  public static final class ListItem {
    final String key, title;
    private String subtitle;

    ListItem(String key, String title) { this.key = key; this.title = title; }
    public ListItem subtitle(String s) { subtitle = s; return this; }
    public ListItem icon(Icon i) { return this; }
  }

  /** A list of items, one of which can be selected by its key. */
  public static final class ListView extends Node {
    private final String id;
    private Object empty;
    private String selected;
    private final List<ListItem> items = new ArrayList<>();
    private BiFunction<PanelAction, Object, Result> onSelect;

    ListView(String id) { this.id = id; }
    public ListView empty(Object t) { empty = t; return this; }
    public ListView selected(String keyOrNull) { selected = keyOrNull; return this; }
    public <T> ListView items(List<T> rows, Function<T, ListItem> toItem) {
      for (T r : rows) items.add(toItem.apply(r));
      return this;
    }
    public ListView onSelect(BiFunction<PanelAction, Object, Result> f) { onSelect = f; return this; }

    @Override void show(GuiService.View v, String indent) {
      v.act(id, this);
      v.line(indent + "[list " + id + "]");
      if (items.isEmpty() && empty != null) v.line(indent + "  " + v.text(empty));
      for (ListItem i : items) {
        v.line(indent + (i.key.equals(selected) ? "  * " : "  - ") + "[" + i.key + "] " + i.title
            + (i.subtitle == null ? "" : " - " + i.subtitle));
      }
    }

    @Override Result act(GuiService.View v, String key) {
      if (items.stream().noneMatch(i -> i.key.equals(key))) return Result.error("no item " + key + " in list " + id);
      return onSelect == null ? Result.ok() : onSelect.apply(v, key);
    }
  }

  /** A one-line text input; submitting runs its search callback. */
  public static final class Input extends Node {
    private final String id;
    private final Object label;
    private String value = "";
    private BiFunction<PanelAction, Object, Result> search;

    Input(String id, Object label) { this.id = id; this.label = label; }
    public Input value(String initial) { value = initial == null ? "" : initial; return this; }
    public Input search(BiFunction<PanelAction, Object, Result> f) { search = f; return this; }

    @Override void show(GuiService.View v, String indent) {
      v.act(id, this);
      v.line(indent + "[input " + id + ": " + value + "] " + v.text(label));
    }

    @Override Result act(GuiService.View v, String given) {
      return search == null ? Result.ok() : search.apply(v, given == null ? "" : given);
    }
  }

  /** A row or column of nodes; in chat both show their children one per line. */
  public static final class Box extends Node {
    private final List<Node> children = new ArrayList<>();

    Box() {}
    public Box gap(int px) { return this; }
    public Box grow(int weight) { return this; }
    public Box child(Node n) { children.add(n); return this; }
    public Box children(Node... n) { children.addAll(List.of(n)); return this; }

    @Override void show(GuiService.View v, String indent) {
      for (Node n : children) n.show(v, indent);
    }
  }
}
