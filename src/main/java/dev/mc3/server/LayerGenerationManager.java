package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.worldgen.structure.LayerKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Schedules the deferred generation of layer bands in one level. The bands in the views of players and
 * of background demanders (spawn completion, pregeneration) are queued nearest first, players before
 * background demanders, and started through the installed {@link Backend} within
 * {@code maxQueuedLayerGenerations}, {@code maxActiveLayerGenerations} and
 * {@code maxLayerGenerationStartsPerTick}.
 */
public final class LayerGenerationManager {
	/**
	 * The map is keyed by level identity. The synchronized wrapper makes computeIfAbsent in get
	 * atomic, so a level gets one manager.
	 */
	private static final Map<ServerLevel, LayerGenerationManager> MANAGERS =
			Collections.synchronizedMap(new IdentityHashMap<>());

	/** One layer band of one column. */
	public record LayerGenerationKey(int chunkX, int chunkZ, LayerKey layer) {
	}

	/** Counts for the status lines: started bands, demanded bands not started (of which waiting for
	 * their column to load), and demanded bands generated or failed. */
	public record Snapshot(int active, int queued, int waiting, int ready, int blocked) {
	}

	/** The band work the manager schedules; called on the server thread. */
	public interface Backend {
		/** The level's layer bands, ascending. */
		List<LayerKey> layers();

		/** Indices into {@link #layers()} of the bands mapped to the cube; empty for a gap cube. */
		List<Integer> layerIndicesForCube(CubePos cube);

		/** Whether the band is durably generated in its column. */
		boolean isGenerated(LayerGenerationKey key);

		/** Whether the band's column is loaded; when it is not, the backend asks for it to load. */
		boolean canStart(LayerGenerationKey key);

		/**
		 * Starts the band. The future runs the off-thread part and completes with the part the manager
		 * runs on the server thread, which throws when the band failed.
		 */
		CompletableFuture<Runnable> start(LayerGenerationKey key);

		/** Releases what the backend holds for a band that is no longer demanded. */
		void forget(LayerGenerationKey key);

		/** Per-tick work of the backend itself. */
		void tick();

		/** Whether a generated band still has to be imported into the cube. */
		boolean isDecorationPending(CubePos cube);

		/**
		 * Called when a backend is replaced and when the manager closes.
		 */
		void close();
	}

	private record Demand(CubePos center, CubeTrackingView view) {
	}

	private record Job(CompletableFuture<Runnable> work, long startedNanos) {
	}

	private final Map<UUID, Demand> demanders = new LinkedHashMap<>();
	private final Set<UUID> backgroundDemanders = new HashSet<>();
	private final Map<LayerGenerationKey, Job> active = new LinkedHashMap<>();
	private final Set<LayerGenerationKey> ready = new HashSet<>();
	private final Set<LayerGenerationKey> blocked = new HashSet<>();
	/** Demanded bands in start order. */
	private Set<LayerGenerationKey> demanded = Set.of();
	private boolean demandChanged;
	private int queued;
	private int waiting;
	@Nullable
	private Backend backend;

	private LayerGenerationManager() {
	}

	public static LayerGenerationManager get(ServerLevel level) {
		return MANAGERS.computeIfAbsent(level, ignored -> new LayerGenerationManager());
	}

	@Nullable
	public static LayerGenerationManager getIfPresentOrNull(ServerLevel level) {
		return MANAGERS.get(level);
	}

	public static void removePlayerIfPresent(ServerLevel level, ServerPlayer player) {
		LayerGenerationManager manager = getIfPresentOrNull(level);
		if (manager != null) {
			manager.removePlayer(player.getUUID());
		}
	}

	/** Finishes the level's started bands so a save sees their results. */
	public static void quiesceForSave(ServerLevel level) {
		LayerGenerationManager manager = getIfPresentOrNull(level);
		if (manager != null) {
			manager.quiesce();
		}
	}

	/** Finishes and closes the generation of every level of the server. */
	public static void shutdown(MinecraftServer server) {
		for (ServerLevel level : server.getAllLevels()) {
			unload(level);
		}
	}

	public static void unload(ServerLevel level) {
		LayerGenerationManager manager = MANAGERS.remove(level);
		if (manager != null) {
			manager.close();
		}
	}

	/**
	 * The bands a view demands: for every column of the view's square, each layer that intersects the
	 * view's cube-Y range, nearest columns first.
	 */
	public static Set<LayerGenerationKey> demandedLayers(CubeTrackingView view, List<LayerKey> layers) {
		Set<LayerGenerationKey> keys = new LinkedHashSet<>();
		// A negative radius demands nothing.
		if (view.horizontalRadius() < 0 || view.verticalRadius() < 0) {
			return keys;
		}
		CubePos center = view.center();
		int minCubeY = center.y() - view.verticalRadius();
		int maxCubeY = center.y() + view.verticalRadius();
		List<LayerKey> intersecting = new ArrayList<>();
		for (LayerKey layer : layers) {
			// Inclusive overlap test. For example, a view at cube Y 10 with vertical radius 2
			// spans 8 to 12, and a layer from 12 to 20 intersects it.
			if (layer.maxCubeY() >= minCubeY && layer.minCubeY() <= maxCubeY) {
				intersecting.add(layer);
			}
		}
		if (intersecting.isEmpty()) {
			return keys;
		}
		int radius = view.horizontalRadius();
		List<int[]> columns = new ArrayList<>();
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				// Columns whose coordinates are not valid cube coordinates are left out of the
				// demand.
				if (CubePos.isCubeCoordinate(center.x() + dx) && CubePos.isCubeCoordinate(center.z() + dz)) {
					columns.add(new int[] {dx, dz});
				}
			}
		}
		// Sorted by squared distance. The sort is stable, so ties keep the dx-then-dz order, and
		// offset (1, 0) stays before (0, 1).
		columns.sort(Comparator.comparingInt(column -> column[0] * column[0] + column[1] * column[1]));
		for (int[] column : columns) {
			// The linked set keeps this nearest-first order and drops duplicate keys.
			for (LayerKey layer : intersecting) {
				keys.add(new LayerGenerationKey(center.x() + column[0], center.z() + column[1], layer));
			}
		}
		return keys;
	}

	/** Installs the level's band backend; demand recorded before it applies from the next tick. */
	public synchronized void installBackend(Backend backend) {
		// The old backend is closed before the new one is installed. Demand is rebuilt against the
		// new backend on the next tick.
		if (this.backend != null) {
			this.backend.close();
		}
		this.backend = backend;
		demandChanged = true;
	}

	public synchronized void registerBackgroundDemander(UUID demander) {
		if (backgroundDemanders.add(demander)) {
			demandChanged = true;
		}
	}

	public synchronized void unregisterBackgroundDemander(UUID demander) {
		if (backgroundDemanders.remove(demander)) {
			demandChanged = true;
		}
	}

	/** Sets the view of a player or demander. */
	public synchronized void updatePlayer(UUID demander, CubePos center, CubeTrackingView view) {
		Demand demand = new Demand(center, view);
		// put returns the previous demand. Record equality means an unchanged view does not
		// trigger a rebuild.
		if (!demand.equals(demanders.put(demander, demand))) {
			demandChanged = true;
		}
	}

	public synchronized void removePlayer(UUID demander) {
		if (demanders.remove(demander) != null) {
			demandChanged = true;
		}
	}

	/** Finishes the bands whose work is done, then starts queued bands within the limits. */
	public synchronized void tick(ServerLevel level) {
		if (backend == null) {
			return;
		}
		// Done jobs are finished against the old demand before it is rebuilt. A band that is
		// neither demanded nor active is then forgotten exactly once, either here or in
		// rebuildDemand.
		finishDone();
		if (demandChanged) {
			rebuildDemand(backend);
		}
		backend.tick();
		Mc3Config config = Mc3Config.get();
		int starts = 0;
		int queued = 0;
		int waiting = 0;
		// These locals shadow the fields; the fields are set only after the loop.
		for (LayerGenerationKey key : demanded) {
			if (ready.contains(key) || blocked.contains(key) || active.containsKey(key)) {
				continue;
			}
			if (backend.isGenerated(key)) {
				ready.add(key);
				continue;
			}
			// At the queue limit the scan stops. Farther bands are not checked for generation this
			// tick, so they are not marked ready yet.
			if (queued >= config.maxQueuedLayerGenerations) {
				break;
			}
			queued++;
			// A band over a start limit still counts as queued.
			if (starts >= config.maxLayerGenerationStartsPerTick || active.size() >= config.maxActiveLayerGenerations) {
				continue;
			}
			// Attempts on unloaded columns count as starts too, so column load requests are also
			// capped per tick.
			starts++;
			if (!backend.canStart(key)) {
				waiting++;
				continue;
			}
			// A started band moves from queued to active.
			queued--;
			active.put(key, new Job(backend.start(key), System.nanoTime()));
		}
		this.queued = queued;
		this.waiting = waiting;
		Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_QUEUE, queued, level.dimension().identifier());
		Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_ACTIVE, active.size(), level.dimension().identifier());
	}

	public synchronized boolean isLayerReady(ServerLevel level, LayerGenerationKey key) {
		// A durably generated band counts as ready before tick adds it to the set, but not while
		// its job is still active.
		return ready.contains(key) || backend != null && !active.containsKey(key) && backend.isGenerated(key);
	}

	/** Whether every band mapped to the cube is generated in its column; a gap cube always is. */
	public synchronized boolean isCubeReady(ServerLevel level, CubePos cube) {
		if (backend == null) {
			// With no backend installed, every cube counts as ready.
			return true;
		}
		List<LayerKey> layers = backend.layers();
		for (int index : backend.layerIndicesForCube(cube)) {
			if (!isLayerReady(level, new LayerGenerationKey(cube.x(), cube.z(), layers.get(index)))) {
				return false;
			}
		}
		return true;
	}

	/** Whether no generated band still waits to be imported into the cube. */
	public synchronized boolean isCubeDecorationReadyForDelivery(CubePos cube) {
		return backend == null || !backend.isDecorationPending(cube);
	}

	public synchronized Snapshot snapshot() {
		int readyDemanded = 0;
		int blockedDemanded = 0;
		for (LayerGenerationKey key : demanded) {
			if (ready.contains(key)) {
				readyDemanded++;
			} else if (blocked.contains(key)) {
				blockedDemanded++;
			}
		}
		return new Snapshot(active.size(), queued, waiting, readyDemanded, blockedDemanded);
	}

	private void rebuildDemand(Backend backend) {
		demandChanged = false;
		List<LayerKey> layers = backend.layers();
		// players' bands come before background demanders' bands, each nearest first.
		Map<LayerGenerationKey, Long> priority = new HashMap<>();
		// Only demanders with a view from updatePlayer demand bands. A registered background
		// demander without a view demands nothing.
		for (Map.Entry<UUID, Demand> entry : demanders.entrySet()) {
			// The 2^40 offset ranks every background band after every player band while squared
			// distances stay below 2^40. For example, a player band at offset (3, 4) scores 25 and
			// a background band at the centre scores 2^40.
			long background = backgroundDemanders.contains(entry.getKey()) ? 1L << 40 : 0L;
			CubePos center = entry.getValue().center();
			for (LayerGenerationKey key : demandedLayers(entry.getValue().view(), layers)) {
				long dx = key.chunkX() - center.x();
				long dz = key.chunkZ() - center.z();
				// A band demanded by several demanders keeps its lowest score.
				priority.merge(key, background + dx * dx + dz * dz, Math::min);
			}
		}
		List<LayerGenerationKey> keys = new ArrayList<>(priority.keySet());
		// Equal scores keep the hash map's iteration order.
		keys.sort(Comparator.comparingLong(priority::get));
		// Bands dropped from demand lose their ready or blocked mark. Active ones are forgotten by
		// finish once their job completes.
		for (LayerGenerationKey key : demanded) {
			if (!priority.containsKey(key)) {
				ready.remove(key);
				blocked.remove(key);
				if (!active.containsKey(key)) {
					backend.forget(key);
				}
			}
		}
		demanded = Collections.unmodifiableSet(new LinkedHashSet<>(keys));
		Mc3Profiling.count(Mc3Profiling.Metric.WORLDGEN_DEFERRED_DEMAND, demanded.size(), null);
	}

	/** Runs the server-thread part of every band whose off-thread work is done. */
	private void finishDone() {
		Iterator<Map.Entry<LayerGenerationKey, Job>> jobs = active.entrySet().iterator();
		while (jobs.hasNext()) {
			Map.Entry<LayerGenerationKey, Job> entry = jobs.next();
			if (!entry.getValue().work().isDone()) {
				continue;
			}
			// Removed from active before finishing, so finish sees the band as no longer started.
			jobs.remove();
			finish(entry.getKey(), entry.getValue());
		}
	}

	private void finish(LayerGenerationKey key, Job job) {
		long started = Mc3Profiling.begin();
		try {
			// join throws CompletionException, a RuntimeException, when the off-thread part
			// failed, and run throws when the band failed. Either way the band is marked blocked.
			// A blocked band is not retried while it stays demanded.
			job.work().join().run();
			ready.add(key);
		} catch (RuntimeException failure) {
			blocked.add(key);
			Mc3.LOGGER.error("Deferred generation of band {} failed", key, failure);
		}
		Mc3Profiling.record(Mc3Profiling.Metric.WORLDGEN_DEFERRED_STAGE, started, 1, key);
		Mc3Profiling.recordDuration(Mc3Profiling.Metric.WORLDGEN_DEFERRED_JOB,
				System.nanoTime() - job.startedNanos(), 1, key);
		// A band finished after it left demand keeps no ready or blocked mark and is forgotten.
		if (!demanded.contains(key)) {
			ready.remove(key);
			blocked.remove(key);
			if (backend != null) {
				backend.forget(key);
			}
		}
	}

	/** Waits for the started bands' off-thread work and finishes them. */
	private synchronized void quiesce() {
		// Iterates a copy because entries are removed from active during the loop.
		for (Map.Entry<LayerGenerationKey, Job> entry : List.copyOf(active.entrySet())) {
			active.remove(entry.getKey());
			// handle swallows a failure so this wait cannot throw; finish then sees the failure
			// through its own join. The calling thread blocks until the work is done.
			entry.getValue().work().handle((work, failure) -> null).join();
			finish(entry.getKey(), entry.getValue());
		}
	}

	private synchronized void close() {
		// Started bands are finished while the backend is still installed, because finish may call
		// forget on it.
		quiesce();
		if (backend != null) {
			backend.close();
			backend = null;
		}
		demanders.clear();
		backgroundDemanders.clear();
		ready.clear();
		blocked.clear();
		demanded = Set.of();
	}
}
