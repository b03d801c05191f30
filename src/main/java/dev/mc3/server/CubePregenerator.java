package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.LayerKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Column-by-column driver for cubic-world pregeneration.
 *
 * <p>Each tick the task polls the per-cube futures of its in-flight columns,
 * retires columns that completed or failed, retries a failed column once, and
 * admits the cubes of further columns under a per-tick cube budget and an
 * in-flight column window.</p>
 *
 * <p>The resume file is rewritten every 100 ticks and on pause/unload, so a
 * paused job continues from its frontier on the next boot.</p>
 */
public final class CubePregenerator {
  /** Maximum number of columns in flight at once. */
  private static final int IN_FLIGHT_COLUMN_WINDOW = 64;

  /** Maximum number of cubes admitted per tick. */
  private static final int MAX_CUBE_ADMISSIONS_PER_TICK = 256;

  private static final int PROGRESS_LOG_INTERVAL_TICKS = 100;

  /**
   * Keyed by identity, not equals, so each level instance has its own entry. Check-then-put
   * sequences still take the map's own lock around them.
   */
  private static final Map<ServerLevel, Task> ACTIVE = Collections.synchronizedMap(new IdentityHashMap<>());
  private static final Map<ServerLevel, String> LAST_OUTCOME = Collections.synchronizedMap(new IdentityHashMap<>());
  /**
   * Not synchronized by itself; every add and remove happens while holding the ACTIVE lock.
   */
  private static final Set<ServerLevel> RESUME_CHECKED =
      Collections.newSetFromMap(new IdentityHashMap<>());

  private CubePregenerator() {
  }

  /**
   * Starts a pregeneration task for {@code level}, centred on the given chunk
   * column.
   *
   * @return {@code null} on success, or a human-readable reason string if the
   *     task could not start.
   */
  @Nullable
  static String start(ServerLevel level, int centerChunkX, int centerChunkZ,
      int radiusChunks, int minCubeY, int maxCubeY) {
    if (!Cubic.isCubic(level)) {
      return "level " + level.dimension().identifier()
          + " is not cubic; mc3pregen only drives MC3 layered generation";
    }
    if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator)) {
      return "level " + level.dimension().identifier()
          + " does not use MC3 layered world generation";
    }
    List<LayerKey> layers =
        generator.layers().stream().map(LayerKey::of).toList();
    final PregenPlan plan;
    try {
      plan = createPlan(level, layers, centerChunkX, centerChunkZ,
          radiusChunks, minCubeY, maxCubeY);
    } catch (IllegalArgumentException exception) {
      // The plan rejects bad bounds with IllegalArgumentException, and its message becomes the
      // command's reason string.
      return exception.getMessage();
    }
    final Task task;
    // The check and the put share one lock, so two concurrent starts cannot both register a task
    // for the level.
    synchronized (ACTIVE) {
      if (ACTIVE.containsKey(level)) {
        return "a pregeneration task is already running in this level;"
            + " use /mc3pregen status or /mc3pregen stop";
      }
      task = new Task(level, plan, minCubeY, maxCubeY);
      ACTIVE.put(level, task);
    }
    task.logStart();
    // Written at once, so a stop before the first 100-tick save still has a frontier to resume
    // from.
    task.saveResumeState();
    return null;
  }

  private static PregenPlan createPlan(
      ServerLevel level,
      List<LayerKey> layers,
      int centerChunkX,
      int centerChunkZ,
      int radiusChunks,
      int minCubeY,
      int maxCubeY
  ) {
    WorldBorder border = level.getWorldBorder();
    // Clamped to the world border and to the chunk range of a 30,000,000-block world.
    return PregenPlan.create(
        centerChunkX,
        centerChunkZ,
        radiusChunks,
        minCubeY,
        maxCubeY,
        layers,
        Math.max(CubePos.MIN_CUBE_COORDINATE, Mth.floor(border.getMinX()) >> 4),
        Math.min(CubePos.MAX_CUBE_COORDINATE, Mth.floor(border.getMaxX()) >> 4),
        Math.max(CubePos.MIN_CUBE_COORDINATE, Mth.floor(border.getMinZ()) >> 4),
        Math.min(CubePos.MAX_CUBE_COORDINATE, Mth.floor(border.getMaxZ()) >> 4));
  }

  /** The resume file path inside the dimension's storage folder. */
  private static Path stateFileFor(ServerLevel level) {
    return PregenResumeState.stateFile(DimensionType.getStorageFolder(
        level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)));
  }

  /** Removes the resume file, logging (not throwing) on I/O failure. */
  private static void deleteResumeState(ServerLevel level) {
    try {
      PregenResumeState.delete(stateFileFor(level));
    } catch (IOException exception) {
      Mc3.LOGGER.error("Failed to delete the pregeneration resume state for {}",
          level.dimension().identifier(), exception);
    }
  }

  /**
   * Resumes a task that was paused by a restart or shutdown. The resume file
   * is read only on the first probe per level.
   */
  private static void resumeSavedTask(ServerLevel level) {
    synchronized (ACTIVE) {
      // add returns false once the level has been probed, so the file is read at most once until
      // the level unloads.
      if (ACTIVE.containsKey(level) || !RESUME_CHECKED.add(level)) {
        return;
      }
    }
    Path stateFile = stateFileFor(level);
    final PregenResumeState state;
    try {
      state = PregenResumeState.load(stateFile);
    } catch (IOException exception) {
      Mc3.LOGGER.error("MC3-PREGEN-RESUME-FAILED level={} could not read {}",
          level.dimension().identifier(), stateFile, exception);
      return;
    }
    // A null state means there is nothing to resume.
    if (state == null) {
      return;
    }
    if (!(level.getChunkSource().getGenerator()
        instanceof LayeredChunkGenerator generator)) {
      Mc3.LOGGER.warn("MC3-PREGEN-RESUME-SKIPPED level={} no longer uses MC3"
          + " layered world generation", level.dimension().identifier());
      // Deleting the file stops the same skip from repeating on every later boot.
      deleteResumeState(level);
      return;
    }
    final PregenPlan plan;
    try {
      plan = createPlan(
          level,
          generator.layers().stream().map(LayerKey::of).toList(),
          state.centerChunkX(),
          state.centerChunkZ(),
          state.radiusChunks(),
          state.minCubeY(),
          state.maxCubeY());
    } catch (IllegalArgumentException exception) {
      Mc3.LOGGER.warn("MC3-PREGEN-RESUME-SKIPPED level={} reason={}",
          level.dimension().identifier(), exception.getMessage());
      deleteResumeState(level);
      return;
    }
    // The task is built outside the lock. A start that wins the race below keeps its own task, and
    // this one is dropped before it retains anything.
    Task task = new Task(level, plan, state);
    synchronized (ACTIVE) {
      if (ACTIVE.containsKey(level)) {
        return;
      }
      ACTIVE.put(level, task);
    }
    task.logResume(state);
  }

  /** A one-line status string for {@code level}. */
  static String status(ServerLevel level) {
    Task task = ACTIVE.get(level);
    if (task != null) {
      return "MC3-PREGEN-STATUS " + task.progress();
    }
    String outcome = LAST_OUTCOME.get(level);
    return outcome != null ? outcome : "no pregeneration task has run in this level";
  }

  /**
   * The active task's progress line for {@code level}, or {@code null} when
   * no task is running.
   */
  @Nullable
  static String activeProgressOrNull(ServerLevel level) {
    Task task = ACTIVE.get(level);
    return task == null ? null : task.progress();
  }

  /**
   * Stops an active task in {@code level} and deletes its resume file.
   *
   * @return whether a task was active.
   */
  static boolean stop(ServerLevel level) {
    Task task;
    synchronized (ACTIVE) {
      task = ACTIVE.remove(level);
    }
    if (task == null) {
      return false;
    }
    deleteResumeState(level);
    // The file is deleted first, so a stopped job never resumes on the next boot.
    String outcome = "MC3-PREGEN-STOPPED " + task.abort();
    LAST_OUTCOME.put(level, outcome);
    Mc3.LOGGER.info(outcome);
    return true;
  }

  /** Whether any pregeneration task is currently active, in any level. */
  public static boolean hasActiveTasks() {
    return !ACTIVE.isEmpty();
  }

  /**
   * Pauses every active task: persists the current frontier, aborts the
   * in-flight work, and leaves the resume files in place so the next boot
   * continues where generation left off.
   */
  public static void shutdown(MinecraftServer server) {
    for (ServerLevel level : server.getAllLevels()) {
      Task task;
      synchronized (ACTIVE) {
        task = ACTIVE.remove(level);
      }
      if (task != null) {
        Mc3.LOGGER.info("MC3-PREGEN-PAUSED shutdown: {}", task.pause());
      }
    }
  }

  /**
   * Ticks the task in {@code level}, if any; otherwise checks once for a saved
   * task to resume.
   */
  public static void tick(ServerLevel level) {
    Task task = ACTIVE.get(level);
    if (task == null) {
      // This runs every tick while no task is active, but RESUME_CHECKED limits the file read to
      // the first call.
      resumeSavedTask(level);
      return;
    }
    String outcome;
    try {
      outcome = task.tick();
    } catch (RuntimeException exception) {
      Mc3.LOGGER.error("Pregeneration task aborted after an unexpected error", exception);
      outcome = "MC3-PREGEN-FAILED " + task.abort();
    }
    if (outcome != null) {
      synchronized (ACTIVE) {
        // Removes only this task, so a task registered meanwhile is kept.
        ACTIVE.remove(level, task);
      }
      // A failed task keeps its last saved frontier. The next boot or level re-creation retries
      // from there.
      if (!outcome.startsWith("MC3-PREGEN-FAILED")) {
        deleteResumeState(level);
      }
      LAST_OUTCOME.put(level, outcome);
      Mc3.LOGGER.info(outcome);
    }
  }

  /**
   * Pauses the task of an unloading level. The resume file survives and the
   * next boot continues the job.
   */
  public static void onLevelUnload(ServerLevel level) {
    Task task;
    synchronized (ACTIVE) {
      task = ACTIVE.remove(level);
      // Probe again, so a re-created level resumes its saved job.
      RESUME_CHECKED.remove(level);
    }
    // An unloaded level instance reports no stale outcome.
    LAST_OUTCOME.remove(level);
    if (task != null) {
      Mc3.LOGGER.info("MC3-PREGEN-PAUSED level unload: {}", task.pause());
    }
  }

  /** One running pregeneration job in a level. */
  private static final class Task {
    private final ServerLevel level;
    private final PregenPlan plan;
    private final PregenPlan.ColumnCursor cursor;
    /** The cube-Y bounds written into the resume state. */
    private final int minCubeY;
    private final int maxCubeY;
    private final LevelCubeRepository repository;
    @Nullable private final LayerGenerationManager generation;
    private final Map<Long, ColumnWork> inFlight = new HashMap<>();
    /** Packed columns in emission order – the oldest survivor is the frontier. */
    private final ArrayDeque<Long> emissionOrder = new ArrayDeque<>();
    @Nullable private ColumnAdmission admission;
    private final EtaTracker eta = new EtaTracker();
    private final long startedGameTime;
    /** Columns completed by a previous run rather than by this one. */
    private final long doneBaseline;
    private long doneColumns;
    private long failedColumns;
    private long cubesGenerated;
    private long bandsCompleted;
    private int ticksUntilProgressLog = PROGRESS_LOG_INTERVAL_TICKS;
    private boolean aborted;

    /** A fresh start over a new plan. */
    Task(ServerLevel level, PregenPlan plan, int minCubeY, int maxCubeY) {
      this(level, plan, plan.cursor(), minCubeY, maxCubeY, 0, 0, 0, 0);
    }

    /** A resumed start: the admission cursor opens on the saved frontier. */
    Task(ServerLevel level, PregenPlan plan, PregenResumeState state) {
      this(level, plan, plan.cursorResumingAt(state.resumeColumnPacked()),
          state.minCubeY(), state.maxCubeY(),
          state.doneColumns(), state.failedColumns(),
          state.cubesGenerated(), state.bandsCompleted());
    }

    private Task(ServerLevel level, PregenPlan plan, PregenPlan.ColumnCursor cursor,
        int minCubeY, int maxCubeY, long doneColumns, long failedColumns,
        long cubesGenerated, long bandsCompleted) {
      this.level = level;
      this.plan = plan;
      this.cursor = cursor;
      this.minCubeY = minCubeY;
      this.maxCubeY = maxCubeY;
      this.repository = LevelCubeRepository.get(level);
      // The config is read once per task. With no generation manager, bands are neither tracked
      // nor counted.
      this.generation = requiresDeferredBandCompletion(Mc3Config.get())
          ? LayerGenerationManager.get(level) : null;
      // Rate and elapsed time cover only this run, not the resumed counters.
      this.startedGameTime = level.getGameTime();
      this.doneBaseline = doneColumns;
      this.doneColumns = doneColumns;
      this.failedColumns = failedColumns;
      this.cubesGenerated = cubesGenerated;
      this.bandsCompleted = bandsCompleted;
    }

    void logStart() {
      Mc3.LOGGER.info(
          "MC3-PREGEN-START level={} centre=({}, {}) radius={} columns={}"
              + " cubesPerColumn={} bandsPerColumn={}",
          level.dimension().identifier(),
          plan.centerChunkX(),
          plan.centerChunkZ(),
          plan.radiusChunks(),
          plan.totalColumns(),
          plan.cubesPerColumn(),
          generation == null ? 0 : plan.bandsPerColumn());
    }

    void logResume(PregenResumeState state) {
      Mc3.LOGGER.info(
          "MC3-PREGEN-RESUMED level={} centre=({}, {}) radius={} columns={}/{}"
              + " resume=({}, {}) cubesPerColumn={} bandsPerColumn={}",
          level.dimension().identifier(),
          plan.centerChunkX(),
          plan.centerChunkZ(),
          plan.radiusChunks(),
          doneColumns,
          plan.totalColumns(),
          state.resumeChunkX(),
          state.resumeChunkZ(),
          plan.cubesPerColumn(),
          generation == null ? 0 : plan.bandsPerColumn());
    }

    /**
     * Returns a terminal status message (completed) or {@code null} to keep
     * ticking.
     */
    @Nullable
    String tick() {
      pollInFlight();
      int admissionBudget = MAX_CUBE_ADMISSIONS_PER_TICK;
      while (admissionBudget > 0) {
        ColumnAdmission admission = this.admission;
        if (admission == null) {
          // The window and cursor gate only the opening of a new admission. A partial admission,
          // including a retry, always continues.
          if (inFlight.size() >= IN_FLIGHT_COLUMN_WINDOW || !cursor.hasNext()) {
            break;
          }
          long packed = cursor.next();
          admission = new ColumnAdmission(packed,
              plan.cubesOf(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
          this.admission = admission;
        }
        try {
          // admit returns the unused budget, so one tick can admit several columns until 256 cubes
          // have been offered.
          admissionBudget = admission.admit(repository, admissionBudget);
        } catch (RuntimeException exception) {
          // For a retry this releases nothing, because the retried column keeps owning its cubes
          // until failAdmission finishes it.
          admission.releasePartial(repository);
          this.admission = null;
          failAdmission(admission, exception);
          continue;
        }
        // The budget ran out mid-column, and the same admission continues next tick.
        if (!admission.isComplete()) {
          break;
        }
        this.admission = null;
        finishAdmission(admission);
      }
      if (--ticksUntilProgressLog <= 0) {
        ticksUntilProgressLog = PROGRESS_LOG_INTERVAL_TICKS;
        Mc3.LOGGER.info("MC3-PREGEN-PROGRESS {}", progress());
        // Saved with the progress line every 100 ticks. A crash loses at most that much frontier
        // movement.
        saveResumeState();
      }
      // This reads the field. Done means no partial admission, an exhausted cursor and nothing in
      // flight.
      if (admission == null && !cursor.hasNext() && inFlight.isEmpty()) {
        return "MC3-PREGEN-COMPLETE " + progress();
      }
      return null;
    }

    private void pollInFlight() {
      Iterator<Map.Entry<Long, ColumnWork>> iterator = inFlight.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Long, ColumnWork> entry = iterator.next();
        ColumnWork column = entry.getValue();
        Throwable failure = column.firstFailure();
        if (failure != null) {
          if (column.shouldRetryAfterFailure()) {
            // Only one admission runs at a time. While another column is partly admitted, this
            // retry waits for a later poll and stays in flight with its failed futures.
            if (admission == null) {
              Mc3.LOGGER.warn("MC3-PREGEN-COLUMN-RETRY chunk=({}, {})",
                  ChunkPos.getX(entry.getKey()),
                  ChunkPos.getZ(entry.getKey()),
                  failure);
              admission = new ColumnAdmission(entry.getKey(), column);
            }
            renewGenerationTicket(entry.getKey());
            // The column keeps its place in emissionOrder, so it stays the frontier while it is
            // retried.
            continue;
          }
          // The second failure (attempt 1) is final. The column leaves the frontier order and is
          // not revisited on resume.
          iterator.remove();
          emissionOrder.remove(entry.getKey());
          failedColumns++;
          Mc3.LOGGER.error("MC3-PREGEN-COLUMN-FAILED chunk=({}, {})",
              ChunkPos.getX(entry.getKey()),
              ChunkPos.getZ(entry.getKey()),
              failure);
          finishColumn(column);
        } else if (column.isComplete(level, repository, generation)) {
          iterator.remove();
          emissionOrder.remove(entry.getKey());
          doneColumns++;
          eta.onColumnCompleted(level.getGameTime());
          // Counts the cubes retained for the column, which is the whole planned set once
          // admission completed.
          cubesGenerated += column.retained().size();
          if (generation != null) {
            bandsCompleted += plan.bandsPerColumn();
          }
          finishColumn(column);
        } else if (column.hasPendingGeneration()) {
          // Keep the column's chunk ticketed while its cubes are still generating.
          renewGenerationTicket(entry.getKey());
        }
      }
    }

    private void renewGenerationTicket(long packed) {
      // The chunk is held at FULL level for the column. This is reapplied on every poll while the
      // column is pending or awaiting retry.
      level.getChunkSource().addTicket(
          new Ticket(TicketType.UNKNOWN, ChunkLevel.byStatus(ChunkStatus.FULL)),
          new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
    }

    private void failAdmission(ColumnAdmission admission, RuntimeException exception) {
      int x = ChunkPos.getX(admission.packed());
      int z = ChunkPos.getZ(admission.packed());
      // Both cases count as one failed column.
      failedColumns++;
      ColumnWork retryOf = admission.retryOf();
      // A failed new column never entered inFlight or emissionOrder. The caller has already
      // released its partial retains.
      if (retryOf == null) {
        Mc3.LOGGER.error("MC3-PREGEN-COLUMN-FAILED chunk=({}, {}) could not schedule cube generation",
            x, z, exception);
      } else {
        Mc3.LOGGER.error("Failed to reschedule a pregeneration column retry", exception);
        // A failed retry ends the original column. Its retained cubes and demander are released
        // through finishColumn.
        inFlight.remove(admission.packed());
        emissionOrder.remove(admission.packed());
        Mc3.LOGGER.error("MC3-PREGEN-COLUMN-FAILED chunk=({}, {})",
            x, z, retryOf.firstFailure());
        finishColumn(retryOf);
      }
    }

    private void finishAdmission(ColumnAdmission admission) {
      ColumnWork retryOf = admission.retryOf();
      if (retryOf != null) {
        // replace keeps the column's map entry and its emissionOrder position. It reuses the
        // original retained cubes, and attempt becomes 1, so no further retry follows.
        inFlight.replace(admission.packed(), new ColumnWork(retryOf.retained(),
            List.copyOf(admission.futures()), retryOf.demander(), retryOf.attempt() + 1));
        renewGenerationTicket(admission.packed());
        return;
      }
      int x = ChunkPos.getX(admission.packed());
      int z = ChunkPos.getZ(admission.packed());
      UUID demander = null;
      if (generation != null) {
        // Deterministic from the column coordinates.
        demander = UUID.nameUUIDFromBytes(("mc3:pregen:" + x + ":" + z).getBytes(StandardCharsets.UTF_8));
        var view = plan.columnView(x, z);
        // Each column has its own demander, so removing one column's demander in finishColumn
        // leaves the others in place.
        generation.updatePlayer(demander, view.center(), view);
      }
      inFlight.put(admission.packed(), new ColumnWork(List.copyOf(admission.retainedCubes()),
          List.copyOf(admission.futures()), demander, 0));
      emissionOrder.addLast(admission.packed());
      renewGenerationTicket(admission.packed());
    }

    /**
     * Releases exactly the cubes retained in admit, once per cube.
     */
    private void finishColumn(ColumnWork column) {
      for (CubePos cube : column.retained()) {
        repository.release(cube);
      }
      if (generation != null && column.demander() != null) {
        generation.removePlayer(column.demander());
      }
    }

    /** Releases the partial admission and every in-flight column, once. */
    String abort() {
      // The flag makes a second abort, for example pause and then stop, return progress without
      // releasing anything twice.
      if (!aborted) {
        aborted = true;
        ColumnAdmission admission = this.admission;
        this.admission = null;
        if (admission != null) {
          try {
            admission.releasePartial(repository);
          } catch (RuntimeException exception) {
            Mc3.LOGGER.error("Failed to release a partially admitted pregeneration column", exception);
          }
        }
        // The values are copied before iterating. Each column is released in its own try, so one
        // failure does not leave the rest held.
        for (ColumnWork column : List.copyOf(inFlight.values())) {
          try {
            finishColumn(column);
          } catch (RuntimeException exception) {
            Mc3.LOGGER.error("Failed to release pregeneration column", exception);
          }
        }
        inFlight.clear();
        emissionOrder.clear();
      }
      return progress();
    }

    /** Persists the frontier, then aborts the in-flight work for the pause. */
    String pause() {
      // The save must come first. abort clears emissionOrder and the admission, which would leave
      // only the cursor and skip every in-flight column.
      saveResumeState();
      return abort();
    }

    /**
     * Rewrites (or, when nothing is left, deletes) the resume file from the
     * current frontier: the oldest in-flight column, else the pending new
     * admission, else the cursor's next column.
     */
    void saveResumeState() {
      Long resumePacked = emissionOrder.peekFirst();
      // A retry admission is skipped because its column is already in emissionOrder.
      if (resumePacked == null && admission != null && !admission.isRetry()) {
        resumePacked = admission.packed();
      }
      if (resumePacked == null && cursor.hasNext()) {
        // Columns emitted after the frontier may already be done, but they are admitted again on
        // resume.
        resumePacked = cursor.peek();
      }
      Path stateFile = stateFileFor(level);
      try {
        if (resumePacked == null) {
          // No frontier means every emitted column has finished, so nothing is left to resume.
          PregenResumeState.delete(stateFile);
        } else {
          PregenResumeState.save(stateFile, new PregenResumeState(
              plan.centerChunkX(), plan.centerChunkZ(), plan.radiusChunks(),
              minCubeY, maxCubeY,
              ChunkPos.getX(resumePacked), ChunkPos.getZ(resumePacked),
              doneColumns, failedColumns, cubesGenerated, bandsCompleted));
        }
      } catch (IOException exception) {
        Mc3.LOGGER.error("Failed to save the pregeneration resume state for {}",
            level.dimension().identifier(), exception);
      }
    }

    String progress() {
      long now = level.getGameTime();
      // At least one tick, so the first status cannot divide by zero. Twenty ticks make one
      // second.
      long elapsedTicks = Math.max(1, now - startedGameTime);
      double seconds = elapsedTicks / 20.0;
      return String.format(Locale.ROOT,
          "columns=%d/%d cubes=%d bands=%d failed=%d rate=%.1f columns/s"
              + " elapsed=%.0fs eta=%s",
          doneColumns,
          plan.totalColumns(),
          cubesGenerated,
          bandsCompleted,
          failedColumns,
          (doneColumns - doneBaseline) / seconds,
          seconds,
          eta.describe(Math.max(0, plan.totalColumns() - doneColumns), now));
    }
  }

  /**
   * Rolling-window completion-rate tracker for the status line's ETA. It keeps
   * the completion ticks of a trailing window and estimates the remaining time
   * at that rate.
   */
  static final class EtaTracker {
    /** Trailing window, in game ticks (30 s). */
    static final long WINDOW_TICKS = 600;

    /** Completions needed before the window yields a rate. */
    static final int MIN_SAMPLES = 2;

    private final ArrayDeque<Long> completionTicks = new ArrayDeque<>();

    void onColumnCompleted(long gameTime) {
      prune(gameTime);
      completionTicks.addLast(gameTime);
    }

    /** Columns per second over the trailing window, or {@code null} if sparse. */
    @Nullable
    Double rateColumnsPerSecond(long now) {
      prune(now);
      // Fewer than two completions give no interval to measure.
      if (completionTicks.size() < MIN_SAMPLES) {
        return null;
      }
      long spanTicks = completionTicks.peekLast() - completionTicks.peekFirst();
      // Several columns often finish in the same poll, which gives a span of zero.
      if (spanTicks <= 0) {
        return null;
      }
      // n completions span n - 1 intervals.
      return (completionTicks.size() - 1) * 20.0 / spanTicks;
    }

    /** An ETA like {@code "4140s"}, or a warm-up notice while the window is sparse. */
    String describe(long remainingColumns, long now) {
      Double rate = rateColumnsPerSecond(now);
      if (rate == null || rate <= 0) {
        return "estimating";
      }
      // For example, 8280 remaining columns at 2.0 columns/s give "4140s".
      return String.format(Locale.ROOT, "%.0fs", remainingColumns / rate);
    }

    private void prune(long now) {
      // The comparison is strict, so a completion exactly 600 ticks old is kept.
      while (!completionTicks.isEmpty() && completionTicks.peekFirst() < now - WINDOW_TICKS) {
        completionTicks.pollFirst();
      }
    }
  }

  /**
   * Cube-admission state for one column.
   *
   * <p>New-column admissions retain cubes as they are offered. Retries already
   * own the exact subset and only build replacement futures.</p>
   */
  static final class ColumnAdmission {
    private final long packed;
    private final List<CubePos> cubes;
    @Nullable private final ColumnWork retryOf;
    private final List<CubePos> retained;
    private final List<CompletableFuture<ResidentCube>> futures;
    private int next;

    ColumnAdmission(long packed, List<CubePos> cubes) {
      this.packed = packed;
      this.cubes = List.copyOf(cubes);
      this.retryOf = null;
      this.retained = new ArrayList<>(cubes.size());
      this.futures = new ArrayList<>(cubes.size());
    }

    ColumnAdmission(long packed, ColumnWork retryOf) {
      this.packed = packed;
      // A retry regenerates exactly the cubes the original admission holds. Its own retained list
      // stays empty, so releasePartial never frees them.
      this.cubes = retryOf.retained();
      this.retryOf = retryOf;
      this.retained = new ArrayList<>(0);
      this.futures = new ArrayList<>(retryOf.retained().size());
    }

    long packed() {
      return packed;
    }

    boolean isRetry() {
      return retryOf != null;
    }

    @Nullable
    ColumnWork retryOf() {
      return retryOf;
    }

    List<CubePos> retainedCubes() {
      return retryOf == null ? retained : retryOf.retained();
    }

    List<CompletableFuture<ResidentCube>> futures() {
      return futures;
    }

    boolean isComplete() {
      return next >= cubes.size();
    }

    /** Admits cubes while the budget lasts, returning what is left. */
    int admit(LevelCubeRepository repository, int budget) {
      int remaining = budget;
      while (remaining > 0 && next < cubes.size()) {
        CubePos cube = cubes.get(next);
        if (retryOf == null) {
          // Retain before scheduling generation.
          repository.retain(cube);
          retained.add(cube);
        }
        // The cube was retained before this call. If getOrGenerate throws, the cube is already
        // listed and releasePartial frees it. next is not advanced.
        futures.add(repository.getOrGenerate(cube));
        next++;
        remaining--;
      }
      return remaining;
    }

    /** Releases the cubes this admission has retained so far. */
    void releasePartial(LevelCubeRepository repository) {
      for (CubePos cube : retained) {
        repository.release(cube);
      }
      retained.clear();
    }
  }

  /**
   * An in-flight column: the cubes retained on its behalf and the per-cube
   * completion futures, in whatever state they have reached.
   *
   * @param demander the column's tracking UUID while deferred band generation
   *     is active ({@code null} otherwise); removed when the column finishes
   */
  record ColumnWork(
      List<CubePos> retained,
      List<? extends CompletableFuture<?>> futures,
      @Nullable UUID demander,
      int attempt) {
    /** Returns the first failure recorded by any member cube, joining only failed futures. */
    @Nullable
    Throwable firstFailure() {
      for (CompletableFuture<?> future : futures) {
        if (future.isCompletedExceptionally()) {
          try {
            // Only exceptionally completed futures are joined, so this never blocks. The wrapping
            // exception is returned.
            future.join();
            // A cancelled future has no result, but it is still a failure.
          } catch (CompletionException | CancellationException exception) {
            return exception;
          }
        }
      }
      return null;
    }

    boolean hasPendingGeneration() {
      for (CompletableFuture<?> future : futures) {
        if (!future.isDone()) {
          return true;
        }
      }
      return false;
    }

    boolean shouldRetryAfterFailure() {
      // Allows exactly one retry per column.
      return attempt == 0;
    }

    boolean isComplete(ServerLevel level, LevelCubeRepository repository,
        @Nullable LayerGenerationManager generation) {
      Predicate<CubePos> deferredBandReady = generation == null
          ? null
          : cube -> generation.isCubeReady(level, cube)
              && generation.isCubeDecorationReadyForDelivery(cube);
      return columnIsComplete(futures, retained,
          repository::isRuntimePublishedResident, deferredBandReady);
    }
  }

  static boolean requiresDeferredBandCompletion(Mc3Config config) {
    return config.usesDeferredBands();
  }

  /**
   * A pregeneration column is complete only when every future completed
   * normally and every retained cube is runtime-published and, when deferred
   * bands are in use, also band-ready.
   */
  static boolean columnIsComplete(
      List<? extends CompletableFuture<?>> futures,
      List<CubePos> retained,
      Predicate<CubePos> runtimePublished,
      @Nullable Predicate<CubePos> deferredBandReady
  ) {
    Objects.requireNonNull(futures, "futures");
    Objects.requireNonNull(retained, "retained");
    Objects.requireNonNull(runtimePublished, "runtimePublished");
    // Futures are checked first, so the readiness predicates run only once every future has
    // completed normally. Empty lists count as complete.
    for (CompletableFuture<?> future : futures) {
      if (!future.isDone() || future.isCompletedExceptionally()) {
        return false;
      }
    }
    for (CubePos cube : retained) {
      if (!runtimePublished.test(cube)
          || (deferredBandReady != null && !deferredBandReady.test(cube))) {
        return false;
      }
    }
    return true;
  }
}
