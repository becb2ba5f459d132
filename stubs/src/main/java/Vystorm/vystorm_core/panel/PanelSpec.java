/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** How a page is built, who may open it, its fallbacks and its entry in Core's player menu. */
public final class PanelSpec {
  final Object title;
  final Predicate<Player> access;
  final boolean dialogFallback;
  final Function<PanelContext, Panel> render;
  final Consumer<Player> fallback;
  final BiConsumer<Player, FallbackContext> contextFallback;
  final MenuCategory category;
  final Object menuLabel;

  private PanelSpec(Builder b) {
    title = b.title;
    access = b.access;
    dialogFallback = b.dialogFallback;
    render = b.render;
    fallback = b.fallback;
    contextFallback = b.contextFallback;
    category = b.category;
    menuLabel = b.menuLabel;
  }

  public static Builder builder(Object title) { return new Builder(title); }

  /** Builder of a {@link PanelSpec}. */
  public static final class Builder {
    private final Object title;
    private Predicate<Player> access = p -> true;
    private boolean dialogFallback;
    private Function<PanelContext, Panel> render;
    private Consumer<Player> fallback;
    private BiConsumer<Player, FallbackContext> contextFallback;
    private MenuCategory category;
    private Object menuLabel;

    private Builder(Object title) { this.title = title; }

    public Builder access(Predicate<Player> allowed) { access = allowed; return this; }
    public Builder dialogFallback(boolean allow) { dialogFallback = allow; return this; }
    public Builder render(Function<PanelContext, Panel> r) { render = r; return this; }
    public Builder fallback(Consumer<Player> open) { fallback = open; return this; }
    public Builder contextFallback(BiConsumer<Player, FallbackContext> open) { contextFallback = open; return this; }

    /** Lists the page in Core's player menu (/vmenu) under the category. */
    public Builder menu(MenuCategory cat, Material icon, Object label) {
      category = cat;
      menuLabel = label;
      return this;
    }

    public PanelSpec build() { return new PanelSpec(this); }
  }
}
