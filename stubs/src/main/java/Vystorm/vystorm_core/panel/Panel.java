/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

/** A rendered page: a title and its nodes in order. */
public final class Panel {
  /** The page size asked for; chat shows every size alike. */
  public enum Size { NORMAL, LARGE }

  final Object title;
  Ui.Node[] children = {};

  private Panel(Object title) { this.title = title; }

  public static Panel page(Object title) { return new Panel(title); }

  public Panel icon(Ui.Icon item) { return this; }

  public Panel size(Size size) { return this; }

  public Panel children(Ui.Node... nodes) { children = nodes; return this; }

  void show(GuiService.View v) {
    v.line("=== " + v.text(title) + " ===");
    for (Ui.Node n : children) n.show(v, "");
  }
}
