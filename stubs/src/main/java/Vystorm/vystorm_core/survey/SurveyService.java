/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

import Vystorm.vystorm_core.VystormCore;
import Vystorm.vystorm_core.blocks.BulkEdit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.Console;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Core's world survey. Once required it surveys chunks on the main thread as they load (at most
 * {@link #PER_TICK} a tick, together with jobs; requests do not wait), redoes chunks whose open cells changed
 * on the next tick, keeps one {@link Survey} per chunk (also after the chunk unloads, as long as the
 * service runs) and tells listeners. It also registers the console line {@code fill}.
 */
public final class SurveyService {
  /** Chunks surveyed per tick for loads and jobs; changed and requested chunks do not wait. */
  static final int PER_TICK = 16;

  private final VystormCore core;
  private final Map<UUID, Dim> dims = new ConcurrentHashMap<>();
  private final List<Listening> listeners = new CopyOnWriteArrayList<>();
  /** World events, handled at the start of the next tick on the main thread. */
  private final Queue<Runnable> inbox = new ConcurrentLinkedQueue<>();
  private volatile BukkitTask timer;
  private final Rooms rooms = new Rooms();
  private final OpenCells openCells = new OpenCells();
  private final Precompute precompute = new Precompute();

  public SurveyService(VystormCore core) {
    this.core = core;
    Console.register("fill", BulkEdit::console);
  }

  /** Starts the survey (once) for the plug-in that needs it. */
  public void require(Plugin owner) {
    if (timer == null) {
      timer = Bukkit.getScheduler().runTaskTimer(core, this::tick, 1L, 1L);
      worlds();
    }
  }

  /**
   * Registers a listener until closed or until its owner is disabled. Deliveries always come on the
   * main thread, so {@code mainThread} changes nothing here.
   */
  public AutoCloseable listen(Plugin owner, SurveyListener listener, boolean mainThread) {
    if (timer == null) throw new IllegalStateException("the world survey is not running (nothing required it)");
    Listening l = new Listening(owner, listener);
    listeners.add(l);
    return () -> listeners.remove(l);
  }

  public Rooms rooms() { return rooms; }
  public OpenCells openCells() { return openCells; }
  public Precompute precompute() { return precompute; }

  public void stop() {
    BukkitTask t = timer;
    timer = null;
    if (t != null) t.cancel();
    for (Dim d : dims.values()) {
      d.level.listeners.remove(d);
      d.asked.values().forEach(f -> f.complete(null));
      if (d.job != null) d.job.end(SurveyJob.State.CANCELLED);
    }
    dims.clear();
    listeners.clear();
    inbox.clear();
  }

  /** The survey held for the chunk, or null. */
  private Survey held(World w, int cx, int cz) {
    Dim d = dims.get(w.getUID());
    return d == null ? null : d.held.get(key(cx, cz));
  }

  /** Survey per-chunk lookups. */
  public final class Rooms {
    /** The survey held for the chunk, computing nothing. */
    public Optional<ChunkSurvey> cached(World w, int cx, int cz) {
      return Optional.ofNullable(held(w, cx, cz));
    }

    /** The chunk's survey, made on the next tick when needed; null when the chunk is not loaded nor held. */
    public CompletableFuture<ChunkSurvey> request(World w, int cx, int cz) {
      return ask(w, cx, cz).thenApply(s -> s);
    }
  }

  /** Open-cell lookups. */
  public final class OpenCells {
    /** The open cells held for the chunk, cheap and thread-safe; the same instance while unchanged. */
    public Optional<OpenChunk> chunk(World w, int cx, int cz) {
      return Optional.ofNullable(held(w, cx, cz));
    }

    public CompletableFuture<OpenChunk> request(World w, int cx, int cz) {
      return ask(w, cx, cz).thenApply(s -> s);
    }

    /** How many chunks of the world have open cells held. */
    public int tracked(World w) {
      Dim d = dims.get(w.getUID());
      return d == null ? 0 : d.held.size();
    }
  }

  /** Background survey jobs, one per world. */
  public final class Precompute {
    /** The running or last job of the world. */
    public Optional<SurveyJob> job(World w) {
      Dim d = dims.get(w.getUID());
      return Optional.ofNullable(d == null ? null : d.job);
    }

    /**
     * Surveys the chunks that overlap the square of {@code radius} blocks around the block position,
     * a few each tick, replacing the world's earlier job. Without generation only chunks that exist
     * are planned: those loaded now or surveyed before (the stand-in world knows no others).
     */
    public SurveyJob start(World w, int blockX, int blockZ, int radius, JobOptions opts) {
      Dim d = dims.get(w.getUID());
      if (d == null) throw new IllegalStateException("the world survey is not running");
      Job j = new Job(d, (blockX - radius) >> 4, (blockZ - radius) >> 4, (blockX + radius) >> 4,
          (blockZ + radius) >> 4, opts.generate());
      if (d.job != null) d.job.end(SurveyJob.State.CANCELLED);
      d.job = j;
      return j;
    }
  }

  /** Paper's chunk key: x in the low 32 bits, z in the high 32. */
  static long key(int cx, int cz) { return (cx & 0xFFFFFFFFL) | (long) cz << 32; }
  private static int keyX(long k) { return (int) k; }
  private static int keyZ(long k) { return (int) (k >> 32); }

  private CompletableFuture<Survey> ask(World w, int cx, int cz) {
    Dim d = dims.get(w.getUID());
    if (d == null) return CompletableFuture.completedFuture(null);
    Survey s = d.held.get(key(cx, cz));
    if (s != null || !d.level.isLoaded(cx, cz)) return CompletableFuture.completedFuture(s);
    CompletableFuture<Survey> f = d.asked.computeIfAbsent(key(cx, cz), k -> new CompletableFuture<>());
    if (timer == null) f.complete(null);
    return f;
  }

  private void worlds() {
    for (World w : Bukkit.getWorlds()) dims.computeIfAbsent(w.getUID(), id -> new Dim(((CraftWorld) w).getHandle()));
  }

  /** One tick on the main thread: world events, changed chunks, requests, loads, then the jobs. */
  private void tick() {
    worlds();
    for (Runnable r; (r = inbox.poll()) != null; ) r.run();
    int budget = PER_TICK;
    for (Dim d : dims.values()) {
      for (long k : d.changed) if (d.level.isLoaded(keyX(k), keyZ(k))) survey(d, k);
      d.changed.clear();
      for (Iterator<Map.Entry<Long, CompletableFuture<Survey>>> it = d.asked.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Long, CompletableFuture<Survey>> e = it.next();
        it.remove();
        long k = e.getKey();
        Survey s = d.held.get(k);
        if (d.level.isLoaded(keyX(k), keyZ(k)) && (d.fresh.remove(k) || s == null)) s = survey(d, k);
        e.getValue().complete(s);
      }
      for (Iterator<Long> it = d.fresh.iterator(); it.hasNext() && budget > 0; budget--) {
        long k = it.next();
        it.remove();
        if (d.level.isLoaded(keyX(k), keyZ(k))) survey(d, k);
      }
    }
    for (Dim d : dims.values()) {
      Job j = d.job;
      if (j != null && (j.state == SurveyJob.State.RUNNING || j.state == SurveyJob.State.PAUSED)) {
        if (budget == 0) j.state = SurveyJob.State.PAUSED;
        else { j.state = SurveyJob.State.RUNNING; budget -= j.step(budget); }
      }
    }
  }

  /** Surveys a loaded chunk; keeps the held instance when its open cells are unchanged. */
  private Survey survey(Dim d, long k) {
    LevelChunk c = d.level.getChunk(keyX(k), keyZ(k));
    Survey s = Survey.read(d.id, c, d.level.minY(), d.level.height()), old = d.held.get(k);
    if (old != null && old.sameCells(s)) return old;
    d.held.put(k, s);
    tell(old == null ? l -> l.surveyed(s) : l -> l.changed(old, s));
    return s;
  }

  private void tell(Consumer<SurveyListener> call) {
    for (Listening l : listeners) {
      if (!l.owner.isEnabled()) { listeners.remove(l); continue; }
      try {
        call.accept(l.listener);
      } catch (RuntimeException e) {
        core.getLogger().warning("A survey listener of " + l.owner.getName() + " failed: " + e);
      }
    }
  }

  private record Listening(Plugin owner, SurveyListener listener) {}

  /** One world's surveys; its level calls it on loads, unloads and block changes. */
  private final class Dim implements ServerLevel.Listener {
    final ServerLevel level;
    final UUID id;
    final Map<Long, Survey> held = new ConcurrentHashMap<>();
    final Map<Long, CompletableFuture<Survey>> asked = new ConcurrentHashMap<>();
    /** Main thread only: loaded chunks to (re)survey in order, and chunks whose open cells changed. */
    final Set<Long> fresh = new LinkedHashSet<>(), changed = new LinkedHashSet<>();
    volatile Job job;

    Dim(ServerLevel level) {
      this.level = level;
      this.id = level.uuid();
      for (LevelChunk c : level.loadedChunks()) fresh.add(key(c.chunkX(), c.chunkZ()));
      level.listeners.add(this);
    }

    @Override public void chunkLoaded(LevelChunk c) {
      long k = key(c.chunkX(), c.chunkZ());
      inbox.add(() -> {
        if (!level.isLoaded(keyX(k), keyZ(k))) return;
        Survey s = held.get(k);
        tell(l -> l.loaded(id, keyX(k), keyZ(k), s));
        fresh.add(k);
      });
    }

    @Override public void chunkUnloaded(LevelChunk c) {
      long k = key(c.chunkX(), c.chunkZ());
      inbox.add(() -> fresh.remove(k));
    }

    @Override public void blockChanged(int x, int y, int z, BlockState before, BlockState after) {
      if (Survey.opens(before) != Survey.opens(after)) {
        long k = key(x >> 4, z >> 4);
        inbox.add(() -> changed.add(k));
      }
    }
  }

  /** A survey job over a square of chunks, or over the existing chunks in it. */
  private final class Job implements SurveyJob {
    final Dim d;
    final int x0, z0, width;
    final boolean generate;
    /** The planned chunks when not generating; null: every chunk of the square. */
    final long[] keys;
    final long total;
    volatile long done;
    volatile State state = State.RUNNING;

    Job(Dim d, int x0, int z0, int x1, int z1, boolean generate) {
      this.d = d; this.x0 = x0; this.z0 = z0; this.width = x1 - x0 + 1; this.generate = generate;
      if (generate) {
        keys = null;
        total = (long) width * (z1 - z0 + 1);
      } else {
        Set<Long> in = new LinkedHashSet<>(d.held.keySet());
        for (LevelChunk c : d.level.loadedChunks()) in.add(key(c.chunkX(), c.chunkZ()));
        List<Long> plan = new ArrayList<>();
        for (long k : in) if (keyX(k) >= x0 && keyX(k) <= x1 && keyZ(k) >= z0 && keyZ(k) <= z1) plan.add(k);
        keys = plan.stream().mapToLong(Long::longValue).toArray();
        total = keys.length;
      }
      if (total == 0) state = State.FINISHED;
    }

    /** Surveys up to budget chunks that are not held yet; returns how many it surveyed. */
    int step(int budget) {
      int used = 0;
      for (; done < total && used < budget; done++) {
        long k = keys != null ? keys[(int) done] : key(x0 + (int) (done % width), z0 + (int) (done / width));
        if (!d.held.containsKey(k) && (generate || d.level.isLoaded(keyX(k), keyZ(k)))) {
          survey(d, k);
          used++;
        }
      }
      if (done == total) state = State.FINISHED;
      return used;
    }

    void end(State s) {
      if (state == State.RUNNING || state == State.PAUSED) state = s;
    }

    @Override public Progress progress() { return new Progress(state, done, total); }
  }
}
