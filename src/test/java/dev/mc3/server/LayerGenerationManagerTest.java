package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LayerGenerationManager.LayerGenerationKey;
import dev.mc3.worldgen.structure.LayerKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerGenerationManagerTest {
	/** A backend whose bands start when their column is not in {@code unloaded}; their work completes when the test says. */
	static final class FakeBackend implements LayerGenerationManager.Backend {
		final List<LayerKey> layers;
		final Set<LayerGenerationKey> unloaded = new HashSet<>();
		final List<LayerGenerationKey> started = new ArrayList<>();
		final Map<LayerGenerationKey, CompletableFuture<Runnable>> work = new HashMap<>();
		boolean completeAtStart;

		FakeBackend(List<LayerKey> layers) {
			this.layers = layers;
		}

		@Override public List<LayerKey> layers() { return layers; }
		@Override public List<Integer> layerIndicesForCube(CubePos cube) {
			List<Integer> indices = new ArrayList<>();
			for (int i = 0; i < layers.size(); i++) {
				if (cube.y() >= layers.get(i).minCubeY() && cube.y() <= layers.get(i).maxCubeY()) indices.add(i);
			}
			return indices;
		}
		@Override public boolean isGenerated(LayerGenerationKey key) { return false; }
		@Override public boolean canStart(LayerGenerationKey key) { return !unloaded.contains(key); }
		@Override public CompletableFuture<Runnable> start(LayerGenerationKey key) {
			started.add(key);
			return work.computeIfAbsent(key, k -> completeAtStart ? CompletableFuture.completedFuture(() -> {}) : new CompletableFuture<>());
		}
		@Override public void forget(LayerGenerationKey key) {}
		@Override public void tick() {}
		@Override public boolean isDecorationPending(CubePos cube) { return false; }
		@Override public void close() {}
	}

	@Test
	void bandsStartNearestFirstWithinTheLimitsAndAFailureIsQuarantined(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		Mc3Config config = Mc3Config.get();
		int active = config.maxActiveLayerGenerations, starts = config.maxLayerGenerationStartsPerTick, queued = config.maxQueuedLayerGenerations;
		config.maxActiveLayerGenerations = 2;
		config.maxLayerGenerationStartsPerTick = 1;
		config.maxQueuedLayerGenerations = 4;
		LayerKey low = new LayerKey(-64, 319), high = new LayerKey(320, 447);
		FakeBackend backend = new FakeBackend(List.of(low, high));
		try {
			LayerGenerationManager manager = LayerGenerationManager.get(level);
			manager.installBackend(backend);
			CubePos center = CubePos.of(0, 19, 0);
			manager.updatePlayer(UUID.randomUUID(), center, CubeTrackingView.of(center, 1, 1));
			LayerGenerationKey first = new LayerGenerationKey(0, 0, low), second = new LayerGenerationKey(0, 0, high);
			backend.unloaded.add(second);

			manager.tick(level);
			assertEquals(List.of(first), backend.started);
			assertEquals(new LayerGenerationManager.Snapshot(1, 4, 0, 0, 0), manager.snapshot());
			manager.tick(level); // the second band's column is not loaded: it waits and takes the tick's start
			assertEquals(new LayerGenerationManager.Snapshot(1, 4, 1, 0, 0), manager.snapshot());
			backend.unloaded.clear();
			manager.tick(level);
			manager.tick(level); // two active: nothing starts
			assertEquals(List.of(first, second), backend.started);

			backend.work.get(first).complete(() -> {});
			backend.work.get(second).complete(() -> { throw new IllegalStateException("band failed"); });
			manager.tick(level);
			manager.tick(level);
			assertEquals(4, backend.started.size());
			assertEquals(1, backend.started.stream().filter(second::equals).count());
			assertTrue(manager.isLayerReady(level, first) && !manager.isLayerReady(level, second));
			assertTrue(manager.isCubeReady(level, CubePos.of(0, 5, 0)));
			assertFalse(manager.isCubeReady(level, CubePos.of(0, 21, 0)));
			assertTrue(manager.isCubeReady(level, CubePos.of(0, 40, 0)));
			assertEquals(new LayerGenerationManager.Snapshot(2, 4, 0, 1, 1), manager.snapshot());
		} finally {
			config.maxActiveLayerGenerations = active;
			config.maxLayerGenerationStartsPerTick = starts;
			config.maxQueuedLayerGenerations = queued;
			backend.work.values().forEach(work -> work.complete(() -> {}));
			LayerGenerationManager.unload(level);
		}
	}

	@Test
	void spawnBandsAreDemandedUntilGenerated(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		Mc3Config config = Mc3Config.get();
		String mode = config.generationMode;
		config.generationMode = Mc3Config.MODE_DEFERRED_BAND;
		try {
			FakeBackend backend = new FakeBackend(List.of(new LayerKey(-64, 319)));
			backend.completeAtStart = true;
			LayerGenerationManager.get(level).installBackend(backend);
			SpawnBandCompleter.start(level);
			assertTrue(SpawnBandCompleter.hasActiveTasks());
			for (int tick = 0; tick < 30 && SpawnBandCompleter.hasActiveTasks(); tick++) {
				LayerGenerationManager.get(level).tick(level);
				SpawnBandCompleter.tick(level);
			}
			assertFalse(SpawnBandCompleter.hasActiveTasks());
			int side = 2 * SpawnBandCompleter.SPAWN_COMPLETION_RADIUS_CHUNKS + 1;
			assertEquals(side * side, new HashSet<>(backend.started).size());
		} finally {
			config.generationMode = mode;
			LayerGenerationManager.unload(level);
		}
	}

	@Test
	void haloLatchPassesThroughBeforeStartAndForFullColumns() {
		int full = ChunkLevel.byStatus(FullChunkStatus.FULL);
		assertEquals(HaloColumnScoping.PASS_THROUGH, HaloColumnScoping.decideLatch(false, full + 5));
		assertEquals(HaloColumnScoping.PASS_THROUGH, HaloColumnScoping.decideLatch(true, full));
		assertEquals(HaloColumnScoping.PRIMARY_ONLY, HaloColumnScoping.decideLatch(true, full + 1));
	}

	@Test
	void bandPostProcessingOffsetsBecomeCubeLocal() {
		// chunk offsets pack x | y << 4 | z << 8; cube-local shorts use CubePos.packLocal's layout
		assertEquals(CubePos.packLocal(1, 2, 3), DeferredLayerSlices.cubeLocalPostProcessing((short) (1 | 2 << 4 | 3 << 8)));
	}
}
