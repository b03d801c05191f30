/*
 * Runs one profiling session at a time that pairs Minecraft's JFR recording with the MC³ aggregate
 * counters in Mc3Profiling, and on finish writes a pretty-printed JSON report next to the JFR
 * file. start checks its preconditions under LOCK, starts both recorders, stores a Session in
 * active and schedules an automatic stop on a single daemon timer thread. stop, stopSilently and
 * that timer all end in finish. finish detaches the session under LOCK, then stops JFR and writes
 * the report outside the lock, while the finishing flag makes start refuse a new session. Optional
 * ClientHooks add status text, report fields and announcements.
 */
package dev.mc3.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.mc3.Mc3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.util.profiling.jfr.Environment;
import net.minecraft.util.profiling.jfr.JvmProfiler;

import org.jspecify.annotations.Nullable;

public final class Mc3Profiler {
	/**
	 * Emitted as the report's schemaVersion field.
	 */
	public static final int REPORT_SCHEMA_VERSION = 2;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Guards active, finishing and nextSessionId together; active is also volatile so status and
	 * autoStop can read it without taking the lock.
	 */
	private static final Object LOCK = new Object();
	/**
	 * One daemon thread runs every auto-stop timer, so a pending timeout does not keep the JVM
	 * alive at exit.
	 */
	private static final ScheduledExecutorService TIMER =
			Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

	private static volatile @Nullable ClientHooks clientHooks;
	private static volatile @Nullable Session active;
	/**
	 * True from the moment finish detaches a session until its JFR stop and report write are over,
	 * so start rejects a new session while files are still being saved.
	 */
	private static boolean finishing;
	/**
	 * Gives each session a distinct id, which autoStop compares so that a stale timer cannot
	 * finish a later session.
	 */
	private static long nextSessionId;

	private Mc3Profiler() {
	}

	public static void setClientHooks(final ClientHooks hooks) {
		clientHooks = hooks;
	}

	/**
	 * Returns 1 on success and 0 after sending an error. The checks run in order under LOCK, and
	 * the aggregate profiler starts before JFR so that it can be rolled back if JFR fails.
	 */
	public static int start(
			final int seconds,
			final Environment environment,
			final Consumer<Component> feedback,
			final Consumer<Component> error) {
		final JvmProfiler jfr = JvmProfiler.INSTANCE;
		synchronized (LOCK) {
			if (active != null) {
				error.accept(Component.literal("MC³ profiling is already running."));
				return 0;
			}
			if (finishing) {
				error.accept(Component.literal("MC³ is still saving the previous profile."));
				return 0;
			}
			if (!jfr.isAvailable()) {
				error.accept(Component.literal("JDK Flight Recorder is unavailable in this Java runtime."));
				return 0;
			}
			if (jfr.isRunning()) {
				error.accept(Component.literal("Another Minecraft JFR recording is already running; stop it first."));
				return 0;
			}
			if (!Mc3Profiling.start()) {
				error.accept(Component.literal("MC³ aggregate profiling is already running."));
				return 0;
			}
			if (!jfr.start(environment)) {
				// Undoes the aggregate start, so a failed JFR start leaves neither recorder
				// running.
				Mc3Profiling.stop();
				error.accept(Component.literal("Minecraft could not start its JFR recording."));
				return 0;
			}

			final Session session =
					new Session(++nextSessionId, Instant.now(), seconds, environment);
			active = session;
			final ClientHooks hooks = clientHooks;
			if (hooks != null) {
				hooks.onSessionStart();
			}
			// Scheduled while LOCK is still held and after active is set, so finish always sees
			// the future it must cancel. A timer that fires at once blocks in finish until start
			// releases the lock.
			session.timeout = TIMER.schedule(
					() -> autoStop(session.id), seconds, TimeUnit.SECONDS);
		}
		// Feedback is sent after the lock is released, so the consumer never runs while holding
		// LOCK.
		feedback.accept(Component.literal(
				"MC³ profiling started for " + seconds
						+ " seconds. Reproduce the issue; it will save automatically."));
		return 1;
	}

	/**
	 * Finishes with reason "manual"; a null result means no session was active.
	 */
	public static int stop(
			final Consumer<Component> feedback,
			final Consumer<Component> error) {
		final FinishResult result = finish("manual");
		if (result == null) {
			error.accept(Component.literal("MC³ profiling is not running."));
			return 0;
		}
		feedback.accept(Component.literal(result.message()));
		return 1;
	}

	/**
	 * Always returns 1. Elapsed time is wall-clock time since startedAt, clamped at 0 and
	 * truncated: a start 42.7 s ago prints "42s elapsed", followed by the hook detail when it is
	 * non-empty.
	 */
	public static int status(final Consumer<Component> feedback) {
		final Session session = active;
		if (session == null) {
			feedback.accept(Component.literal(
					"MC³ profiling is stopped. Use /mc3 profile start 60 before reproducing the issue."));
			return 1;
		}
		final long elapsed = Math.max(0, Duration.between(session.startedAt, Instant.now()).toSeconds());
		final ClientHooks hooks = clientHooks;
		final String detail = hooks == null ? "" : hooks.statusDetail();
		feedback.accept(Component.literal(
				"MC³ profiling: " + elapsed + "s elapsed"
						+ (detail.isEmpty() ? "." : ", " + detail)));
		return 1;
	}

	/**
	 * Same path as stop, but the result is discarded, and the call does nothing when no session is
	 * active.
	 */
	public static void stopSilently(final String reason) {
		finish(reason);
	}

	private static void autoStop(final long sessionId) {
		// A timer from an earlier, already finished session must not stop a newer one.
		final Session session = active;
		if (session == null || session.id != sessionId) {
			return;
		}
		// On success the message goes to the log and, when hooks are set, also to announce.
		final FinishResult result = finish("automatic_timeout");
		if (result != null) {
			Mc3.LOGGER.info(result.message());
			final ClientHooks hooks = clientHooks;
			if (hooks != null) {
				hooks.announce(result.message());
			}
		}
	}

	/**
	 * Returns null when no session is active, so concurrent callers finish a given session at most
	 * once. Only state changes happen under LOCK. The JFR stop and the report write run outside
	 * it, and the finally block clears finishing even if building the report throws.
	 */
	private static @Nullable FinishResult finish(final String reason) {
		final Session session;
		final Mc3Profiling.Snapshot snapshot;
		final boolean stopJfr;
		synchronized (LOCK) {
			session = active;
			if (session == null) {
				return null;
			}
			active = null;
			finishing = true;
			if (session.timeout != null) {
				// cancel(false) does not interrupt a timer that is already running. Such a timer
				// either fails its id check or gets null from finish.
				session.timeout.cancel(false);
			}
			snapshot = Mc3Profiling.stop();
			// Decided under the lock. If JFR is not running here, no JFR path is produced and the
			// report is still written under debug.
			stopJfr = JvmProfiler.INSTANCE.isRunning();
		}

		Path jfrPath = null;
		Path reportPath = null;
		try {
			if (stopJfr) {
				try {
					jfrPath = JvmProfiler.INSTANCE.stop();
				} catch (final RuntimeException exception) {
					// A failed JFR stop leaves jfrPath null. The report is still written, into the
					// debug directory.
					Mc3.LOGGER.warn("Failed to stop MC3 JFR recording", exception);
				}
			}
			reportPath = writeReport(session, reason, snapshot, jfrPath);
		} finally {
			synchronized (LOCK) {
				finishing = false;
			}
		}

		// With both files the message reads "MC³ profile saved: <jfr> + <report>"; with only the
		// report, the " + " still comes before its path.
		final StringBuilder message = new StringBuilder("MC³ profile saved");
		if (jfrPath != null) {
			message.append(": ").append(jfrPath.toAbsolutePath());
		}
		if (reportPath != null) {
			message.append(" + ").append(reportPath.toAbsolutePath());
		}
		return new FinishResult(message.toString());
	}

	private static @Nullable Path writeReport(
			final Session session,
			final String reason,
			final Mc3Profiling.@Nullable Snapshot snapshot,
			final @Nullable Path jfrPath) {
		final Path reportPath = reportPath(session.environment, session.startedAt, jfrPath);
		final Map<String, Object> report = buildReport(
				reason, session.environment, session.startedAt, session.requestedSeconds,
				snapshot, jfrPath, clientHooks, installedMods());
		// Write failures are logged and turned into a null path instead of propagating, so finish
		// still returns a message.
		try {
			Files.createDirectories(reportPath.getParent());
			Files.writeString(
					reportPath,
					GSON.toJson(report) + "\n",
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE);
			Mc3.LOGGER.info("Saved MC3 profiling report to {}", reportPath);
			return reportPath;
		} catch (final IOException | RuntimeException exception) {
			Mc3.LOGGER.warn("Failed to write MC3 profiling report {}", reportPath, exception);
			return null;
		}
	}

	/**
	 * Puts the report in the JFR file's directory, or in a relative debug directory when there is
	 * no JFR file. Example: debug/server-123.jfr gives debug/mc3-report-server-123.json.
	 */
	static Path reportPath(
			final Environment environment,
			final Instant startedAt,
			final @Nullable Path jfrPath) {
		final Path parent = jfrPath == null ? Path.of("debug") : jfrPath.getParent();
		return parent.resolve("mc3-report-" + baseName(environment, startedAt, jfrPath) + ".json");
	}

	/**
	 * Keys go into a LinkedHashMap, so the JSON keeps this insertion order. Hooks add their fields
	 * after mc3 and before generationBoundary, and can overwrite keys that were put earlier.
	 */
	static Map<String, Object> buildReport(
			final String reason,
			final Environment environment,
			final Instant startedAt,
			final int requestedSeconds,
			final Mc3Profiling.@Nullable Snapshot snapshot,
			final @Nullable Path jfrPath,
			final @Nullable ClientHooks hooks,
			final Map<String, String> mods) {
		final String baseName = baseName(environment, startedAt, jfrPath);
		final Map<String, Object> report = new LinkedHashMap<>();
		report.put("schemaVersion", REPORT_SCHEMA_VERSION);
		report.put("reason", reason);
		report.put("environment", environment.getDescription());
		report.put("startedAt", startedAt.toString());
		report.put("requestedSeconds", requestedSeconds);
		report.put("jfr", jfrPath == null ? null : jfrPath.toAbsolutePath().toString());
		// Only builds the path of a jfr-report-<base>.json sibling; it does not check that the
		// file exists.
		report.put("minecraftJfrSummary", jfrPath == null ? null : jfrPath
				.resolveSibling("jfr-report-" + baseName + ".json").toAbsolutePath().toString());
		report.put("mc3", snapshot);
		if (hooks != null) {
			hooks.contributeReport(report);
		}
		report.put("generationBoundary", generationBoundary());
		report.put("mods", mods);
		final Map<String, Object> runtime = new LinkedHashMap<>();
		runtime.put("javaVersion", System.getProperty("java.version"));
		runtime.put("os", System.getProperty("os.name") + " "
				+ System.getProperty("os.version"));
		runtime.put("processors", Runtime.getRuntime().availableProcessors());
		runtime.put("maximumHeapBytes", Runtime.getRuntime().maxMemory());
		report.put("runtime", runtime);
		return report;
	}

	/**
	 * Returns a new map of fixed descriptive strings on each call; nothing in it is computed.
	 */
	public static Map<String, Object> generationBoundary() {
		final Map<String, Object> generationBoundary = new LinkedHashMap<>();
		generationBoundary.put("viewShape", "buffered square prism");
		generationBoundary.put("horizontalRadiusSource", "Minecraft effective render distance");
		generationBoundary.put("verticalRadiusSource", "server-advertised MC3 verticalViewDistance");
		generationBoundary.put(
				"horizontal",
				"Player-demanded X/Z columns inside the buffered square prism plus the status and feature-origin dependency halo");
		generationBoundary.put(
				"vertical",
				"Only configured LayeredChunkGenerator bands intersecting the player-centred prism's full vertical span");
		generationBoundary.put("generationUnit", "One complete configured vertical band in one X/Z column");
		generationBoundary.put("strictThreeDimensionalGeneration", false);
		generationBoundary.put(
				"reason",
				"Minecraft 26.2 still owns ChunkStatus, tickets and storage by X/Z column; MC3 persists independent progress per configured band");
		generationBoundary.put(
				"structureException",
				"Structure starts remain deterministic column-global metadata; placement is restricted to the demanded band");
		return generationBoundary;
	}

	/**
	 * With no JFR file the name is the environment description, a dash and the start time in epoch
	 * milliseconds. Otherwise it is the JFR file name without its last extension, so both output
	 * files share a stem.
	 */
	private static String baseName(
			final Environment environment,
			final Instant startedAt,
			final @Nullable Path jfrPath) {
		return jfrPath == null
				? environment.getDescription() + "-" + startedAt.toEpochMilli()
				: stripExtension(jfrPath.getFileName().toString());
	}

	/**
	 * Maps each loaded mod id to its friendly version string, in the order getAllMods iterates.
	 */
	private static Map<String, String> installedMods() {
		final Map<String, String> mods = new LinkedHashMap<>();
		FabricLoader.getInstance().getAllMods().forEach(container ->
				mods.put(container.getMetadata().getId(),
						container.getMetadata().getVersion().getFriendlyString()));
		return mods;
	}

	/**
	 * Cuts at the last dot only: "a.b.jfr" becomes "a.b", a name without a dot is returned
	 * unchanged, and ".jfr" becomes empty.
	 */
	private static String stripExtension(final String name) {
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * onSessionStart runs under LOCK inside start, contributeReport runs during report building
	 * outside the lock, statusDetail is called from status, and announce runs only after an
	 * automatic stop.
	 */
	public interface ClientHooks {
		void onSessionStart();

		void contributeReport(Map<String, Object> report);

		String statusDetail();

		void announce(String message);
	}

	private static final class Session {
		private final long id;
		private final Instant startedAt;
		private final int requestedSeconds;
		private final Environment environment;
		/**
		 * Written under LOCK in start and read under LOCK in finish, so it needs no volatile.
		 */
		private @Nullable ScheduledFuture<?> timeout;

		private Session(
				final long id,
				final Instant startedAt,
				final int requestedSeconds,
				final Environment environment) {
			this.id = id;
			this.startedAt = startedAt;
			this.requestedSeconds = requestedSeconds;
			this.environment = environment;
		}
	}

	private record FinishResult(String message) {
	}

	/**
	 * Names each timer thread for thread dumps and marks it as daemon.
	 */
	private static final class DaemonThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(final Runnable runnable) {
			final Thread thread = new Thread(runnable, "MC3 JFR auto-stop");
			thread.setDaemon(true);
			return thread;
		}
	}
}
