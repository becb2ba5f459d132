/* Stand-in for Vystorm Core's settings service, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Texts;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The config editor: plug-ins register their file, switches and labels; the command
 * {@code vconfig <plugin> [path] [value]} lists them with their current values and sets a value,
 * which writes the file and runs the plug-in's afterSave.
 */
public final class SettingsService {
  private record Field(boolean feature, Object name, Object description) {}

  private static final class Entry {
    final Plugin owner;
    String fileName = "config.yml";
    Runnable afterSave = () -> {};
    final Map<String, Field> fields = new LinkedHashMap<>();

    Entry(Plugin owner) {
      this.owner = owner;
    }
  }

  private final VystormCore core;
  private final Map<String, Entry> entries = new ConcurrentHashMap<>();
  private final ConfigEditorInterface config = new ConfigEditorInterface() {
    @Override
    public void register(Plugin owner, String fileName, Runnable afterSave) {
      Entry e = entry(owner);
      e.fileName = fileName;
      e.afterSave = afterSave;
    }

    @Override
    public void feature(Plugin owner, String booleanPath, Object name, Object description) {
      entry(owner).fields.put(booleanPath, new Field(true, name, description));
    }

    @Override
    public void label(Plugin owner, String path, Object name, Object description) {
      entry(owner).fields.put(path, new Field(false, name, description));
    }
  };

  public SettingsService(VystormCore core) {
    this.core = core;
    core.command().register(core, null, CommandSpec.command("vconfig").permission("vystormcore.config")
        .arg(Arg.word("plugin").suggests((ctx, p) -> live().stream().map(e -> e.owner.getName()).toList()).optional())
        .arg(Arg.word("path").suggests((ctx, p) -> paths(ctx)).optional())
        .arg(Arg.word("value").suggests(List.of("true", "false")).optional())
        .executes(this::run).build());
  }

  public ConfigEditorInterface config() {
    return config;
  }

  private Entry entry(Plugin owner) {
    return entries.computeIfAbsent(owner.getName().toLowerCase(Locale.ROOT), k -> new Entry(owner));
  }

  private List<Entry> live() {
    return entries.values().stream().filter(e -> e.owner.isEnabled()).toList();
  }

  private List<String> paths(CommandContext ctx) {
    Entry e = ctx.input("plugin") == null ? null : entries.get(ctx.input("plugin").toLowerCase(Locale.ROOT));
    return e == null ? List.of() : List.copyOf(e.fields.keySet());
  }

  private void run(CommandContext ctx) {
    CommandSender s = ctx.sender();
    String name = ctx.input("plugin");
    Entry e = name == null ? null : entries.get(name.toLowerCase(Locale.ROOT));
    if (e == null || !e.owner.isEnabled()) {
      if (name != null) s.sendMessage("No editable settings for " + name + ".");
      s.sendMessage("Editable plug-ins: " + String.join(", ", live().stream().map(x -> x.owner.getName()).toList()));
      return;
    }
    try {
      Map<String, Object> root = read(e);
      String path = ctx.input("path");
      if (path == null) {
        s.sendMessage(e.owner.getName() + " settings (" + e.fileName + "):");
        e.fields.forEach((p, f) -> show(s, root, p, f));
        return;
      }
      Field f = e.fields.get(path);
      if (f == null) {
        s.sendMessage("Unknown setting " + path + "; editable: " + String.join(", ", e.fields.keySet()));
        return;
      }
      String value = ctx.input("value");
      if (value == null) {
        show(s, root, path, f);
        return;
      }
      Object parsed = parse(f.feature() ? Boolean.FALSE : get(root, path), value);
      set(root, path, parsed);
      DumperOptions style = new DumperOptions();
      style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
      core.data().files().write(file(e), new Yaml(style).dump(root).getBytes(StandardCharsets.UTF_8));
      s.sendMessage(e.owner.getName() + ": " + path + " set to " + parsed + ".");
      e.afterSave.run();
    } catch (IllegalArgumentException bad) {
      s.sendMessage(bad.getMessage());
    } catch (IOException | RuntimeException failure) {
      s.sendMessage("The settings of " + e.owner.getName() + " could not be changed: " + failure);
    }
  }

  private void show(CommandSender s, Map<String, Object> root, String path, Field f) {
    s.sendMessage("  " + path + " = " + get(root, path) + (f.feature() ? " (switch)" : "") + " - "
        + Texts.resolve(f.name(), s) + ": " + Texts.resolve(f.description(), s));
  }

  private Path file(Entry e) {
    return e.owner.getDataFolder().toPath().resolve(e.fileName);
  }

  private Map<String, Object> read(Entry e) throws IOException {
    Path file = file(e);
    if (!Files.exists(file)) return new LinkedHashMap<>();
    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      Object root = new Yaml().load(in);
      @SuppressWarnings("unchecked")
      Map<String, Object> map = root instanceof Map<?, ?> ? (Map<String, Object>) root : new LinkedHashMap<>();
      return map;
    }
  }

  private static Object get(Map<String, Object> root, String path) {
    Object node = root;
    for (String part : path.split("\\.")) {
      node = node instanceof Map<?, ?> m ? m.get(part) : null;
    }
    return node;
  }

  @SuppressWarnings("unchecked")
  private static void set(Map<String, Object> root, String path, Object value) {
    String[] parts = path.split("\\.");
    Map<String, Object> node = root;
    for (int i = 0; i < parts.length - 1; i++) {
      if (!(node.get(parts[i]) instanceof Map<?, ?>)) node.put(parts[i], new LinkedHashMap<String, Object>());
      node = (Map<String, Object>) node.get(parts[i]);
    }
    node.put(parts[parts.length - 1], value);
  }

  /** The text as a value of the current value's type (boolean, whole number, decimal, list or text). */
  private static Object parse(Object current, String text) {
    if (current instanceof Boolean) {
      return switch (text.toLowerCase(Locale.ROOT)) {
        case "true", "on", "yes" -> true;
        case "false", "off", "no" -> false;
        default -> throw new IllegalArgumentException("'" + text + "' is not true or false.");
      };
    }
    try {
      if (current instanceof Integer || current instanceof Long) {
        long v = Long.parseLong(text);
        return v == (int) v ? (Object) (int) v : (Object) v;
      }
      if (current instanceof Number) return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("'" + text + "' is not a number.");
    }
    if (current instanceof List<?>) {
      String inner = text.replaceAll("^\\[|]$", "");
      return new ArrayList<>(Arrays.stream(inner.split(",")).map(String::trim).filter(x -> !x.isEmpty()).toList());
    }
    return text;
  }

  public void stop() {
    entries.clear();
  }
}
