/*
 * Finishes generating the layer bands around each level's spawn in the background. When the server
 * starts, each level that is cubic, uses a LayeredChunkGenerator and has deferred bands enabled
 * gets a fixed demander UUID. That demander is registered with LayerGenerationManager, using a
 * view centred on the spawn chunk inside the layer nearest the spawn height. A Task stored in
 * ACTIVE remembers the demanded keys. The per-level tick releases the demander once every key is
 * ready, or after a timeout. Level unload and server shutdown release it directly.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.structure.LayerKey;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public final class SpawnBandCompleter {
	static final int SPAWN_COMPLETION_RADIUS_CHUNKS = 2;
	/**
	 * At 20 ticks per second this is 24000 ticks, or 20 minutes of game time.
	 */
	private static final long TIMEOUT_TICKS = 20L * 60 * 20;
	/**
	 * Keyed by level object identity; the compound put and remove calls also lock the map itself.
	 */
	private static final Map<ServerLevel, Task> ACTIVE =
	        Collections.synchronizedMap(new IdentityHashMap<>());

	private SpawnBandCompleter() {
	}

	public static void onServerStarted(final MinecraftServer server) {
		for (final var level : server.getAllLevels()) start(level);
	}

	static void start(final ServerLevel level) {
		if (!shouldStart(Mc3Config.get())) return;
		if (!Cubic.isCubic(level)) return;
		if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) return;
		final var layers = layered.layers().stream().map(LayerKey::of).toList();
		final var spawn = level.getRespawnData().globalPos().pos();
		final var primary = primaryLayer(layers, spawn.getY());
		if (primary == null) return;
		final var spawnChunk = ChunkPos.containing(spawn);
		final var view = spawnView(spawnChunk.x(), spawnChunk.z(), primary);
		final var keys = LayerGenerationManager.demandedLayers(view, List.of(primary));
		// If the view demands no bands, there is nothing to wait for, so no task or demander is
		// created.
		if (keys.isEmpty()) return;
		// The UUID is derived only from the dimension identifier, so starting again for the same
		// level reuses the same demander and replaces its ACTIVE entry.
		final var demander = UUID.nameUUIDFromBytes((
		        "mc3:spawn-bands:" + level.dimension().identifier()).getBytes(StandardCharsets.UTF_8));
		final var generation = LayerGenerationManager.get(level);
		// The demander is registered before it is given a position, and release undoes both steps.
		generation.registerBackgroundDemander(demander);
		generation.updatePlayer(demander, view.center(), view);
		synchronized (ACTIVE) {
			ACTIVE.put(level, new Task(level, generation, demander, keys, level.getGameTime()));
		}
		Mc3.LOGGER.info("MC3-SPAWN-BANDS-START level={} centre=({}, {}) bands={}",
		        level.dimension().identifier(), spawnChunk.x(), spawnChunk.z(), keys.size());
	}

	static boolean shouldStart(final Mc3Config config) {
		return config.usesDeferredBands();
	}

	public static void tick(final ServerLevel level) {
		final var task = ACTIVE.get(level);
		if (task == null) return;
		if (task.isComplete()) {
			finish(level, task);
			Mc3.LOGGER.info("MC3-SPAWN-BANDS-COMPLETE level={} bands={} elapsedTicks={}",
			        level.dimension().identifier(), task.keys.size(),
			        Math.max(0, level.getGameTime() - task.startedTick));
		} else if (level.getGameTime() - task.startedTick > TIMEOUT_TICKS) {
			finish(level, task);
			Mc3.LOGGER.warn("MC3-SPAWN-BANDS-INCOMPLETE level={} bands={} released after "
			                + "{} ticks without reaching durable readiness",
			        level.dimension().identifier(), task.keys.size(), TIMEOUT_TICKS);
		}
	}

	public static boolean hasActiveTasks() {
		return !ACTIVE.isEmpty();
	}

	public static void shutdown(final MinecraftServer server) {
		for (final var level : server.getAllLevels()) onLevelUnload(level);
	}

	public static void onLevelUnload(final ServerLevel level) {
		final Task task;
		synchronized (ACTIVE) {
			task = ACTIVE.remove(level);
		}
		// Release happens outside the lock, so the manager is not called while ACTIVE is held.
		if (task != null) task.release();
	}

	private static void finish(final ServerLevel level, final Task task) {
		synchronized (ACTIVE) {
			// The two-argument remove only drops the entry if it still maps to this task, so a
			// newer task for the level survives.
			ACTIVE.remove(level, task);
		}
		task.release();
	}

	@Nullable
	static LayerKey primaryLayer(
	        final List<LayerKey> layers, final int spawnBlockY) {
		LayerKey nearest = null;
		var nearestDistance = Long.MAX_VALUE;
		for (final var layer : layers) {
			// Bounds are inclusive, and the first containing layer wins. Otherwise the layer with
			// the smallest gap is chosen, and ties keep the earlier layer. For example, with
			// layers [0,63] and [128,191] and spawn Y 100, the gaps are 37 and 28, so the second
			// layer is chosen. Gaps are computed as long to avoid int overflow.
			if (spawnBlockY >= layer.minY() && spawnBlockY <= layer.maxY()) return layer;
			final var distance = spawnBlockY < layer.minY()
			        ? (long) layer.minY() - spawnBlockY
			        : (long) spawnBlockY - layer.maxY();
			if (distance < nearestDistance) {
				nearest = layer;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	static CubeTrackingView spawnView(final int chunkX, final int chunkZ,
	                                  final LayerKey layer) {
		final var minY = layer.minCubeY();
		final var maxY = layer.maxCubeY();
		// Division truncates toward zero. For cube Y -4..3, midY is 0 and the radius is
		// max(4,3)=4, so the view still reaches both ends.
		final var midY = (minY + maxY) / 2;
		final var verticalRadius = Math.max(midY - minY, maxY - midY);
		return CubeTrackingView.of(CubePos.of(chunkX, midY, chunkZ),
		        SPAWN_COMPLETION_RADIUS_CHUNKS, verticalRadius);
	}

	private static final class Task {
		private final LayerGenerationManager generation;
		private final UUID demander;
		private final Set<LayerGenerationManager.LayerGenerationKey> keys;
		private final long startedTick;
		private final ServerLevel level;

		private Task(final ServerLevel level, final LayerGenerationManager generation,
		             final UUID demander,
		             final Set<LayerGenerationManager.LayerGenerationKey> keys,
		             final long startedTick) {
			this.level = level;
			this.generation = generation;
			this.demander = demander;
			this.keys = keys;
			this.startedTick = startedTick;
		}

		private boolean isComplete() {
			// Stops at the first key that is not ready; keys is never empty, because start skips
			// empty sets.
			for (final var key : keys) {
				if (!generation.isLayerReady(level, key)) return false;
			}
			return true;
		}

		private void release() {
			generation.removePlayer(demander);
			generation.unregisterBackgroundDemander(demander);
		}
	}
}
