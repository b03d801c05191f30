/*
 * Collects aggregate timings and counts for each Metric while a session is installed in ACTIVE,
 * and turns them into an immutable Snapshot. Callers bracket work with begin and record. begin
 * returns 0 when no session is active, and record then does nothing, so instrumented code pays
 * only an atomic read when profiling is off. Totals live in LongAdder and LongAccumulator arrays
 * indexed by ordinal, so threads update them without locks; only the bounded list of slowest
 * events is synchronized. start and stop swap ACTIVE atomically, so at most one session collects
 * at a time.
 */
package dev.mc3.profile;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

public final class Mc3Profiling {
	/**
	 * Caps the slow-event heap. Once it is full, an event gets in only if it is slower than the
	 * fastest event kept.
	 */
	private static final int MAX_SLOW_EVENTS = 100;
	/**
	 * Null while profiling is off. Every recording method reads it once and drops its data if it
	 * is null.
	 */
	private static final AtomicReference<Session> ACTIVE = new AtomicReference<>();

	/**
	 * Each constant carries a report id, a unit label and a slow threshold in milliseconds, where
	 * 0 disables slow-event capture. Ordinals index the session arrays, so the arrays grow with
	 * the constants.
	 */
	public enum Metric {
		CLIENT_TICK("client.tick", "ticks", 25),
		CLIENT_TICK_GAP("client.tick_gap", "gaps", 100),
		CLIENT_CUBE_APPLY("client.cube_apply", "payload_bytes", 16),
		CLIENT_CUBE_LIGHT("client.cube_light", "payload_bytes", 16),
		CLIENT_CUBE_FORGET("client.cube_forget", "cubes", 16),
		CLIENT_SHELL("client.shell_lookup_or_create", "cubes", 4),
		CLIENT_SECTION_READ("client.section_read", "cubes", 4),
		CLIENT_BLOCK_ENTITIES("client.block_entities", "entities", 4),
		CLIENT_HEIGHTMAPS("client.heightmaps", "cubes", 4),
		CLIENT_LIGHT_SOURCES("client.light_sources", "columns", 4),
		CLIENT_TINT_INVALIDATION("client.tint_invalidation", "columns", 4),
		CLIENT_SECTION_NOTIFY("client.section_notify", "sections", 4),
		CLIENT_LIGHT_TASK("client.light_task", "updates", 4),
		CLIENT_RENDER_DIRTY("client.render_dirty", "sections", 4),
		CLIENT_COMPAT("client.compat", "hooks", 4),
		CLIENT_RENDER_RECENTER("client.render_recenter", "nodes_remapped", 16),
		SERVER_VIEW_DIFF("server.view_diff", "cube_changes", 25),
		SERVER_SEND_BATCH("server.send_batch", "cubes", 25),
		SERVER_FORGET_BATCH("server.forget_batch", "cubes", 16),
		SERVER_PAYLOAD_BUILD("server.payload_build", "payload_bytes", 4),
		SERVER_PENDING_SEND_HIGH_WATER("server.pending_send_high_water", "queued_cubes", 0),
		SERVER_PENDING_FORGET_HIGH_WATER("server.pending_forget_high_water", "queued_cubes", 0),
		LIGHT_DIRECT_SKY_QUERY("light.direct_sky_query", "queries", 4),
		LIGHT_DIRECT_SKY_BUILD("light.direct_sky_build", "sections", 4),
		LIGHT_DIRECT_SKY_INVALIDATE("light.direct_sky_invalidate", "columns", 4),
		LIGHT_SKY_SOURCE_FILL("light.sky_source_fill", "sections", 16),
		LIGHT_SKY_SOURCE_DESCENT("light.sky_source_descent", "sections", 4),
		WORLDGEN_NOISE("worldgen.noise", "sections", 50),
		WORLDGEN_LAYER_NOISE("worldgen.layer_noise", "sections", 25),
		WORLDGEN_SURFACE("worldgen.surface", "layers", 25),
		WORLDGEN_CARVERS("worldgen.carvers", "layers", 25),
		WORLDGEN_HEIGHTMAP_PRIME("worldgen.heightmap_prime", "states_inspected", 25),
		WORLDGEN_STRUCTURE_GENERATION("worldgen.structure_generation", "starts", 25),
		WORLDGEN_STRUCTURE_PLACEMENT("worldgen.structure_placement", "starts", 25),
		WORLDGEN_DECORATION("worldgen.decoration", "features", 50),
		WORLDGEN_ORIGINAL_MOBS("worldgen.original_mobs", "layers", 25),
		WORLDGEN_DEFERRED_DEMAND("worldgen.deferred_demand", "bands", 0),
		WORLDGEN_DEFERRED_QUEUE("worldgen.deferred_queue", "jobs", 0),
		WORLDGEN_DEFERRED_ACTIVE("worldgen.deferred_active", "jobs", 0),
		WORLDGEN_DEFERRED_STAGE("worldgen.deferred_stage", "callbacks", 16),
		WORLDGEN_DEFERRED_JOB("worldgen.deferred_job", "bands", 100),
		WORLDGEN_GENERATED_SECTIONS("worldgen.generated_sections", "sections", 0);

		private final String id;
		private final String unit;
		private final long slowNanos;

		Metric(final String id, final String unit, final long slowMillis) {
			this.id = id;
			this.unit = unit;
			// Stored in nanoseconds so it can be compared directly with durations: 25 ms becomes
			// 25_000_000.
			this.slowNanos = slowMillis * 1_000_000L;
		}

		public String id() {
			return id;
		}

		public String unit() {
			return unit;
		}
	}

	/**
	 * Times are milliseconds as doubles. The over fields count calls at or above 16, 50 and 100
	 * ms, whatever the metric's own threshold.
	 */
	public record MetricStats(
			String id,
			String unit,
			long count,
			long units,
			long maxUnits,
			double totalMillis,
			double averageMillis,
			double maxMillis,
			long over16Millis,
			long over50Millis,
			long over100Millis) {
	}

	/**
	 * offsetMillis is the time since session start when the event was recorded, that is, after the
	 * work had finished.
	 */
	public record SlowEvent(
			String metric,
			double durationMillis,
			long units,
			long offsetMillis,
			String thread,
			String detail) {
	}

	public record Snapshot(
			String startedAt,
			long durationMillis,
			List<MetricStats> metrics,
			List<SlowEvent> slowestEvents) {
		/**
		 * Linear search by id. Returns 0 for a metric with no activity, because snapshot leaves
		 * such metrics out.
		 */
		public long units(final Metric metric) {
			for (final MetricStats stats : metrics) {
				if (stats.id().equals(metric.id())) {
					return stats.units();
				}
			}
			return 0L;
		}
	}

	private Mc3Profiling() {
	}

	public static boolean start() {
		// Fails without replacing anything when a session is already installed.
		return ACTIVE.compareAndSet(null, new Session());
	}

	public static Snapshot stop() {
		// Removes the session in one atomic swap, so two concurrent stops cannot both summarize
		// it; returns null when none was active.
		final Session session = ACTIVE.getAndSet(null);
		return session == null ? null : session.snapshot();
	}

	/**
	 * Summarizes the live session without ending it.
	 */
	public static Snapshot snapshot() {
		final Session session = ACTIVE.get();
		return session == null ? null : session.snapshot();
	}

	public static boolean isActive() {
		return ACTIVE.get() != null;
	}

	public static long begin() {
		return ACTIVE.get() == null ? 0L : System.nanoTime();
	}

	/**
	 * Counts one unit with no detail.
	 */
	public static long record(final Metric metric, final long startedNanos) {
		return record(metric, startedNanos, 1L, null);
	}

	public static long record(
			final Metric metric,
			final long startedNanos,
			final long units,
			final Object detail) {
		// A start of 0 came from begin while profiling was off, so nothing is recorded even if a
		// session has started since then.
		if (startedNanos == 0L) {
			return 0L;
		}
		final long durationNanos = Math.max(0L, System.nanoTime() - startedNanos);
		// The duration is also returned to the caller.
		recordDuration(metric, durationNanos, units, detail);
		return durationNanos;
	}

	public static void recordDuration(
			final Metric metric,
			final long durationNanos,
			final long units,
			final Object detail) {
		final Session session = ACTIVE.get();
		if (session != null) {
			session.record(metric, Math.max(0L, durationNanos), units, detail);
		}
	}

	/**
	 * Records the units with zero duration. The call count still rises, but 0 never reaches any
	 * time threshold, so it never produces a slow event.
	 */
	public static void count(final Metric metric, final long units, final Object detail) {
		final Session session = ACTIVE.get();
		if (session != null) {
			session.record(metric, 0L, units, detail);
		}
	}

	private static final class Session {
		private final Instant startedAt = Instant.now();
		private final long startedNanos = System.nanoTime();
		private final LongAdder[] counts = adders();
		private final LongAdder[] units = adders();
		private final LongAdder[] totalNanos = adders();
		private final LongAdder[] over16Millis = adders();
		private final LongAdder[] over50Millis = adders();
		private final LongAdder[] over100Millis = adders();
		/**
		 * Start at 0, so a maximum never drops below zero.
		 */
		private final LongAccumulator[] maxUnits = accumulators();
		private final LongAccumulator[] maxNanos = accumulators();
		/**
		 * PriorityQueue is not thread-safe, so every access to it synchronizes on this session.
		 */
		private final PriorityQueue<SlowEventNanos> slowest =
				new PriorityQueue<>(Comparator.comparingLong(SlowEventNanos::durationNanos));

		private void record(
				final Metric metric,
				final long durationNanos,
				final long unitCount,
				final Object detail) {
			// The counters are updated one by one, so a concurrent snapshot can see a count and a
			// total taken at slightly different moments.
			final int index = metric.ordinal();
			counts[index].increment();
			units[index].add(unitCount);
			maxUnits[index].accumulate(unitCount);
			totalNanos[index].add(durationNanos);
			maxNanos[index].accumulate(durationNanos);
			if (durationNanos >= 16_000_000L) {
				over16Millis[index].increment();
			}
			if (durationNanos >= 50_000_000L) {
				over50Millis[index].increment();
			}
			if (durationNanos >= 100_000_000L) {
				over100Millis[index].increment();
			}
			// Example: CLIENT_TICK has a 25 ms threshold, so a 30 ms tick is kept as a slow event
			// and is also counted in over16Millis, while a 10 ms tick is only aggregated.
			if (metric.slowNanos > 0L && durationNanos >= metric.slowNanos) {
				addSlowEvent(new SlowEventNanos(
						metric.id,
						durationNanos,
						unitCount,
						Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L),
						Thread.currentThread().getName(),
						detail == null ? "" : detail.toString()));
			}
		}

		// Min-heap on duration: keeps only the slowest MAX_SLOW_EVENTS events.
		private synchronized void addSlowEvent(final SlowEventNanos event) {
			if (slowest.size() < MAX_SLOW_EVENTS) {
				slowest.add(event);
			} else if (event.durationNanos() > slowest.element().durationNanos()) {
				slowest.remove();
				slowest.add(event);
			}
		}

		private Snapshot snapshot() {
			final List<MetricStats> stats = new ArrayList<>();
			for (final Metric metric : Metric.values()) {
				final int index = metric.ordinal();
				final long count = counts[index].sum();
				final long unitCount = units[index].sum();
				// Untouched metrics are left out. A metric with only zero-unit records still
				// appears, because its count is non-zero.
				if (count == 0L && unitCount == 0L) {
					continue;
				}
				final long total = totalNanos[index].sum();
				// The average divides the total by the call count: 3 calls totalling 45 ms give
				// 15.0.
				stats.add(new MetricStats(
						metric.id,
						metric.unit,
						count,
						unitCount,
						maxUnits[index].get(),
						Mc3Profiling.millis(total),
						count == 0L ? 0.0 : Mc3Profiling.millis(total) / count,
						Mc3Profiling.millis(maxNanos[index].get()),
						over16Millis[index].sum(),
						over50Millis[index].sum(),
						over100Millis[index].sum()));
			}

			final List<SlowEvent> events;
			// The heap does not iterate in duration order, so a sorted copy is made under the
			// lock, slowest first.
			synchronized (this) {
				events = slowest.stream()
						.sorted(Comparator.comparingLong(SlowEventNanos::durationNanos).reversed())
						.map(event -> new SlowEvent(
								event.metric(),
								Mc3Profiling.millis(event.durationNanos()),
								event.units(),
								event.offsetMillis(),
								event.thread(),
								event.detail()))
						.toList();
			}
			// durationMillis runs up to the moment of the snapshot, truncated to whole
			// milliseconds.
			return new Snapshot(
					startedAt.toString(),
					Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L),
					List.copyOf(stats),
					List.copyOf(events));
		}

		/**
		 * One adder per Metric constant, indexed by ordinal.
		 */
		private static LongAdder[] adders() {
			final LongAdder[] result = new LongAdder[Metric.values().length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new LongAdder();
			}
			return result;
		}

		private static LongAccumulator[] accumulators() {
			final LongAccumulator[] result = new LongAccumulator[Metric.values().length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new LongAccumulator(Long::max, 0L);
			}
			return result;
		}
	}

	private record SlowEventNanos(
			String metric,
			long durationNanos,
			long units,
			long offsetMillis,
			String thread,
			String detail) {
	}

	/**
	 * Divides exactly into a double: 1_500_000 ns gives 1.5.
	 */
	private static double millis(final long nanos) {
		return nanos / 1_000_000.0;
	}
}
