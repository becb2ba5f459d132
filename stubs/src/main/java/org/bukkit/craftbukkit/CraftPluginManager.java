/* Stand-in for the Paper server (org.bukkit.craftbukkit), written for this project's tests and console; not the real server. */
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins, and dispatches events to their handlers by priority. */
public final class CraftPluginManager implements PluginManager {
  /** Core's main class and plug-in name; Core is built into the stand-in server. */
  public static final String CORE_MAIN = "Vystorm.vystorm_core.VystormCore", CORE_NAME = "VystormCore", CORE_VERSION = "1.0.0";
  private final CraftServer server;
  private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();

  CraftPluginManager(CraftServer server) { this.server = server; }

  /** Loads the built-in Core from the server's own class path. */
  void loadCore() {
    try {
      Class<?> c = Class.forName(CORE_MAIN, true, CraftServer.class.getClassLoader());
      File from = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
      init((JavaPlugin) c.getDeclaredConstructor().newInstance(), new PluginDescriptionFile(CORE_NAME, CORE_VERSION, CORE_MAIN), from);
    } catch (ReflectiveOperationException | java.net.URISyntaxException | RuntimeException | LinkageError e) {
      server.getLogger().log(Level.SEVERE, "Could not load " + CORE_NAME, e);
    }
  }

  /** Loads every jar of the folder whose dependencies are present, dependencies first. */
  void loadJars(File dir) {
    List<File> todo = new ArrayList<>();
    List<PluginDescriptionFile> descs = new ArrayList<>();
    File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
    if (jars == null) return;
    Arrays.sort(jars);
    for (File f : jars) {
      try { descs.add(describe(f)); todo.add(f); } catch (IOException | RuntimeException e) {
        server.getLogger().log(Level.SEVERE, "Could not load '" + f.getName() + "': " + e.getMessage());
      }
    }
    for (boolean progress = true; progress && !todo.isEmpty(); ) {
      progress = false;
      for (int i = 0; i < todo.size(); i++) {
        if (descs.get(i).getDepend().stream().allMatch(d -> getPlugin(d) != null)) {
          load(todo.remove(i), null);
          descs.remove(i);
          progress = true;
          i--;
        }
      }
    }
    for (int i = 0; i < todo.size(); i++) {
      String missing = String.join(", ", descs.get(i).getDepend().stream().filter(d -> getPlugin(d) == null).toList());
      server.getLogger().severe("Could not load '" + todo.get(i).getName() + "': unknown dependency " + missing);
    }
  }

  private static PluginDescriptionFile describe(File source) throws IOException {
    if (source.isDirectory()) {
      try (InputStream in = new FileInputStream(new File(source, "plugin.yml"))) { return new PluginDescriptionFile(in); }
    }
    try (JarFile jar = new JarFile(source)) {
      var e = jar.getEntry("plugin.yml");
      if (e == null) throw new IOException("no plugin.yml");
      try (InputStream in = jar.getInputStream(e)) { return new PluginDescriptionFile(in); }
    }
  }

  /** Loads one plug-in from a jar or directory; null (logged) when it cannot. */
  JavaPlugin load(File source, ClassLoader loader) {
    try {
      PluginDescriptionFile d = describe(source);
      ClassLoader cl = loader != null ? loader : new PluginLoader(d, source.toURI().toURL());
      Class<?> main = Class.forName(d.getMain(), true, cl);
      return init((JavaPlugin) main.getDeclaredConstructor().newInstance(), d, source);
    } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
      server.getLogger().log(Level.SEVERE, "Could not load '" + source.getName() + "'", e);
      return null;
    }
  }

  /** A plug-in's own classes first, then, as on Paper, those of the plug-ins its depend and softdepend name. */
  private final class PluginLoader extends URLClassLoader {
    private final PluginDescriptionFile d;

    PluginLoader(PluginDescriptionFile d, URL url) {
      super(d.getName(), new URL[] {url}, CraftServer.class.getClassLoader());
      this.d = d;
    }

    @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
      try { return own(name); } catch (ClassNotFoundException e) {
        for (String dep : java.util.stream.Stream.concat(d.getDepend().stream(), d.getSoftDepend().stream()).toList()) {
          Plugin p = getPlugin(dep);
          ClassLoader l = p == null ? null : p.getClass().getClassLoader();
          try {
            if (l instanceof PluginLoader pl) return pl.own(name);
            if (l != null) return l.loadClass(name);
          } catch (ClassNotFoundException notThere) {
            // the next one
          }
        }
        throw e;
      }
    }

    /** A class of this plug-in's own jar (no delegation, so two plug-ins naming each other don't loop). */
    Class<?> own(String name) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        return c != null ? c : super.findClass(name);
      }
    }
  }

  private JavaPlugin init(JavaPlugin p, PluginDescriptionFile d, File from) {
    p.init(server, d, new File(new File(server.getFolder(), "plugins"), d.getName()), from, CraftServer.logger(d.getName()));
    p.getLogger().info("Loading " + d.getFullName());
    p.onLoad();
    plugins.add(p);
    return p;
  }

  void enableAll() { plugins.forEach(this::enablePlugin); }

  void disableAll() {
    List<JavaPlugin> l = new ArrayList<>(plugins);
    for (int i = l.size() - 1; i >= 0; i--) disablePlugin(l.get(i));
  }

  @Override public void enablePlugin(Plugin plugin) {
    if (plugin.isEnabled()) return;
    plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
    try { ((JavaPlugin) plugin).setEnabled(true); } catch (RuntimeException | LinkageError e) {
      plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getFullName(), e);
      disablePlugin(plugin);
    }
  }

  /** Disables the plug-in; its tasks, handlers and services go away. */
  @Override public void disablePlugin(Plugin plugin) {
    if (!plugin.isEnabled()) return;
    plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
    try { ((JavaPlugin) plugin).setEnabled(false); } catch (RuntimeException | LinkageError e) {
      plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getDescription().getFullName(), e);
    }
    server.scheduler().cancelTasks(plugin);
    HandlerList.unregisterAll(plugin);
    server.getServicesManager().unregisterAll(plugin);
  }

  @Override public Plugin getPlugin(String name) {
    for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
    return null;
  }

  /** The default the loaded plug-ins give a node: the first declared one with a default, or null. */
  public PermissionDefault permissionDefault(String node) {
    for (JavaPlugin p : plugins) {
      for (var e : p.getDescription().getPermissionDefaults().entrySet()) {
        if (e.getKey().equalsIgnoreCase(node) && e.getValue() != null) return e.getValue();
      }
    }
    return null;
  }

  @Override public void registerEvents(Listener listener, Plugin plugin) {
    for (Method m : listener.getClass().getMethods()) register(listener, plugin, m);
    for (Method m : listener.getClass().getDeclaredMethods()) if (!java.lang.reflect.Modifier.isPublic(m.getModifiers())) register(listener, plugin, m);
  }

  private void register(Listener listener, Plugin plugin, Method m) {
    EventHandler h = m.getAnnotation(EventHandler.class);
    // Bukkit logs an error for an @EventHandler method whose signature is invalid; this stub skips
    // such a method silently.
    if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]) || m.isBridge()) return;
    m.setAccessible(true);
    Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
    registerEvent(type, listener, h.priority(), (l, e) -> {
      if (!type.isInstance(e)) return;
      try { m.invoke(l, e); } catch (InvocationTargetException x) { throw new EventException(x.getCause()); } catch (IllegalAccessException x) { throw new EventException(x); }
    }, plugin, h.ignoreCancelled());
  }

  @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
    registerEvent(event, listener, priority, executor, plugin, false);
  }

  @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
      Plugin plugin, boolean ignoreCancelled) {
    // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException
    // instead, so a catch written for the Bukkit type does not match.
    if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " registers events while not enabled");
    HandlerList.of(event).register(new HandlerList.Registered(listener, priority, plugin, executor, ignoreCancelled));
  }

  /** Calls the handlers registered for the event's class and its superclasses, LOWEST to MONITOR. */
  @Override public void callEvent(Event event) {
    // Unlike Bukkit, which throws IllegalStateException when a synchronous event is called off the
    // main thread, this stub never checks the calling thread; the async pre-login event from a
    // separate thread and any other event from any thread are both dispatched.
    List<HandlerList.Registered> all = new ArrayList<>();
    for (Class<?> c = event.getClass(); c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
      all.addAll(Arrays.asList(HandlerList.of(c.asSubclass(Event.class)).getRegisteredListeners()));
    }
    all.sort(Comparator.comparingInt(r -> r.priority().ordinal()));
    for (HandlerList.Registered r : all) {
      if (!r.plugin().isEnabled()) continue;
      if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
      try {
        r.executor().execute(r.listener(), event);
      } catch (EventException | RuntimeException | LinkageError e) {
        Throwable t = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
        r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin().getDescription().getFullName(), t);
      }
    }
  }
}
