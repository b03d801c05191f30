/*
 * Collects client tick timing and the player's vertical trajectory for the shared profiler, and
 * adds a trajectory section to its reports. init registers a hooks object with Mc3Profiler plus
 * tick-start, tick-end and client-stopping listeners. The tick-start listener records the gap
 * between tick starts and, while a player exists, updates the Y range, the largest downward step
 * and the cube-space stream window. All state is static: the trajectory fields are guarded by
 * LOCK, while the two tick timestamps are read and written without it. A profiler session start
 * clears everything, so values from before that point do not leak into the new session.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiler;
import dev.mc3.profile.Mc3Profiling;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Client-side profiling hooks for the common profiler.
 */
public final class Mc3ClientProfiler {
  private static final int REPORT_SCHEMA_VERSION = 2;
  /**
   * Guards the trajectory and window fields so a report reads them as one consistent set, never
   * half-way through a tick's update.
   */
  private static final Object LOCK = new Object();

  /**
   * The begin() value for the tick in progress, handed to onTickEnd; zero means this tick is not
   * being timed.
   */
  private static long tickStartedNanos;
  /**
   * Start of the last timed tick; zero means there is no earlier start to measure a gap from.
   */
  private static long previousTickStartedNanos;
  /**
   * Infinite sentinels let the first real Y replace them through min and max; trajectory() reports
   * them as null until then.
   */
  private static double minimumY = Double.POSITIVE_INFINITY;
  private static double maximumY = Double.NEGATIVE_INFINITY;
  /**
   * NaN marks that no earlier Y exists, so the first sampled tick records no downward step.
   */
  private static double previousY = Double.NaN;
  /**
   * Largest drop between consecutive tick starts, e.g. previousY 70.0 and y 64.5 give 5.5; rises
   * give negative differences that never beat the starting 0.0.
   */
  private static double maximumDownwardBlocksPerTick;
  private static int centreCubeX;
  private static int centreCubeY;
  private static int centreCubeZ;
  /**
   * -1 means no radius has been read from a loaded level yet.
   */
  private static int horizontalStreamRadius = -1;
  private static int verticalStreamRadius = -1;

  private Mc3ClientProfiler() {}

  public static void init() {
    Mc3Profiler.setClientHooks(new Hooks());
    ClientTickEvents.START_CLIENT_TICK.register(Mc3ClientProfiler::onTickStart);
    ClientTickEvents.END_CLIENT_TICK.register(Mc3ClientProfiler::onTickEnd);
    // Stopping the client ends any profiler session quietly, with the reason label passed through.
    ClientLifecycleEvents.CLIENT_STOPPING.register(client ->
        Mc3Profiler.stopSilently("client_stopping"));
  }

  public static void stopOnDisconnect() {
    Mc3Profiler.stopSilently("disconnect");
  }

  private static void onTickStart(final Minecraft minecraft) {
    final long started = Mc3Profiling.begin();
    // A zero from begin() is treated as profiling being off, and both timestamps are cleared so
    // the next timed tick does not measure a gap across the untimed stretch.
    if (started == 0L) {
      tickStartedNanos = 0L;
      previousTickStartedNanos = 0L;
      return;
    }
    if (previousTickStartedNanos != 0L) {
      // Clamped at zero so a backwards clock cannot give a negative gap; starts of 1,000,000,000
      // and 1,050,000,000 ns record 50,000,000 ns.
      Mc3Profiling.recordDuration(
          Mc3Profiling.Metric.CLIENT_TICK_GAP,
          Math.max(0L, started - previousTickStartedNanos),
          1L,
          minecraft.player == null ? null : minecraft.player.getY());
    }
    previousTickStartedNanos = started;
    tickStartedNanos = started;
    // Timing is still recorded without a player, but the trajectory needs one.
    if (minecraft.player == null) {
      return;
    }
    final double y = minecraft.player.getY();
    synchronized (LOCK) {
      minimumY = Math.min(minimumY, y);
      maximumY = Math.max(maximumY, y);
      if (Double.isFinite(previousY)) {
        maximumDownwardBlocksPerTick = Math.max(maximumDownwardBlocksPerTick, previousY - y);
      }
      previousY = y;
      final CubePos centre = CubePos.ofBlock(
          minecraft.player.getBlockX(),
          minecraft.player.getBlockY(),
          minecraft.player.getBlockZ());
      centreCubeX = centre.x();
      centreCubeY = centre.y();
      centreCubeZ = centre.z();
      // Radii are refreshed only while a level is loaded; otherwise they keep their last values,
      // or -1.
      if (minecraft.level != null) {
        final var horizontal = minecraft.options.getEffectiveRenderDistance();
        horizontalStreamRadius = horizontal;
        verticalStreamRadius =
            CubicClientState.effectiveVerticalViewDistance(minecraft.level, horizontal);
      }
    }
  }

  private static void onTickEnd(final Minecraft minecraft) {
    // Read then cleared so a later tick cannot reuse this start; when the tick start was not
    // timed, 0 is passed on.
    final long started = tickStartedNanos;
    tickStartedNanos = 0L;
    Mc3Profiling.record(
        Mc3Profiling.Metric.CLIENT_TICK,
        started,
        1L,
        minecraft.player == null ? null : minecraft.player.getY());
  }

  private static void resetTrajectory() {
    synchronized (LOCK) {
      minimumY = Double.POSITIVE_INFINITY;
      maximumY = Double.NEGATIVE_INFINITY;
      previousY = Double.NaN;
      maximumDownwardBlocksPerTick = 0.0D;
      centreCubeX = 0;
      centreCubeY = 0;
      centreCubeZ = 0;
      horizontalStreamRadius = -1;
      verticalStreamRadius = -1;
    }
    // The timestamps are cleared outside the lock because the tick code touches them without it.
    previousTickStartedNanos = 0L;
    tickStartedNanos = 0L;
  }

  private static Map<String, Object> trajectory() {
    // LinkedHashMap keeps keys in insertion order, so the report lists them in the order written
    // here.
    final Map<String, Object> trajectory = new LinkedHashMap<>();
    synchronized (LOCK) {
      trajectory.put("minimumY", finiteOrNull(minimumY));
      trajectory.put("maximumY", finiteOrNull(maximumY));
      trajectory.put("maximumDownwardBlocksPerTick", maximumDownwardBlocksPerTick);
      trajectory.put("knownClientCubesAtStop", ClientCubeCache.knownSectionCount());
      trajectory.put(
          "streamWindow",
          streamWindow(
              centreCubeX,
              centreCubeY,
              centreCubeZ,
              horizontalStreamRadius,
              verticalStreamRadius));
    }
    return trajectory;
  }

  /**
   * Turns the infinite min/max sentinels into null when no Y was ever sampled.
   */
  private static @Nullable Double finiteOrNull(final double value) {
    return Double.isFinite(value) ? value : null;
  }

  /**
   * Parameters shadow the fields of the same names; the values come from trajectory() while it
   * holds LOCK.
   */
  private static Map<String, Object> streamWindow(
      final int centreCubeX,
      final int centreCubeY,
      final int centreCubeZ,
      final int horizontalRadius,
      final int verticalRadius) {
    final Map<String, Object> streamWindow = new LinkedHashMap<>();
    streamWindow.put("centreSource", "player block position divided by 16 on X, Y and Z");
    streamWindow.put("centreCubeX", centreCubeX);
    streamWindow.put("centreCubeY", centreCubeY);
    streamWindow.put("centreCubeZ", centreCubeZ);
    streamWindow.put("horizontalRadiusCubes", horizontalRadius);
    streamWindow.put("verticalRadiusCubes", verticalRadius);
    streamWindow.put("shape", "buffered square prism");
    streamWindow.put("horizontalAxes", "X/Z");
    streamWindow.put("verticalAxis", "Y");
    return streamWindow;
  }

  private static Map<String, Object> generationBoundary() {
    return Mc3Profiler.generationBoundary();
  }

  /**
   * Bridge through which the common profiler calls back into client code at session start, report
   * time and for status text.
   */
  private static final class Hooks implements Mc3Profiler.ClientHooks {
    @Override
    public void onSessionStart() {
      resetTrajectory();
    }

    @Override
    public void contributeReport(final Map<String, Object> report) {
      report.put("trajectory", trajectory());
    }

    @Override
    public String statusDetail() {
      return ClientCubeCache.knownSectionCount() + " client cubes loaded.";
    }

    @Override
    public void announce(final String message) {
      final Minecraft minecraft = Minecraft.getInstance();
      // Runs the message on the client thread; if no player exists when it runs, the message is
      // dropped.
      minecraft.execute(() -> {
        if (minecraft.player != null) {
          minecraft.player.sendSystemMessage(Component.literal(message));
        }
      });
    }
  }
}
