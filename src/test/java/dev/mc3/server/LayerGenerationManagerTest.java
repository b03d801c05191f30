/*
 * Tests how LayerGenerationManager schedules band generation on a live host server. The first test
 * swaps in FakeBackend so that column loading and band completion are driven by hand. It checks
 * nearest-first starts, the per-tick, active and queued limits, and that a band whose result
 * throws is quarantined and not restarted. The second test runs the real deferred-band mode around
 * spawn, with one column saved as quarantined, and checks that cubes are sliced or imported from
 * generated columns. Tests that change the shared Mc3Config restore it and unload the per-level
 * services in a finally block.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LayerGenerationManager.LayerGenerationKey;
import dev.mc3.server.storage.CubeDiskStore;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;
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

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerGenerationManagerTest {
	/** A backend whose bands start when their column is not in {@code unloaded}; their work completes when the test says. */
	static final class FakeBackend implements LayerGenerationManager.Backend {
		/**
		 * Layers in order; a layer's index in this list is what layerIndicesForCube reports.
		 */
		final List<LayerKey> layers;
		/**
		 * Keys the test marks as having an unloaded column; canStart refuses them until they are
		 * removed.
		 */
		final Set<LayerGenerationKey> unloaded = new HashSet<>();
		/**
		 * Every start call in order, duplicates included, so restarts can be counted.
		 */
		final List<LayerGenerationKey> started = new ArrayList<>();
		/**
		 * One future per key, so repeated starts of a key get the same future; the test completes
		 * it with the Runnable the manager is expected to run, as the failing band shows.
		 */
		final Map<LayerGenerationKey, CompletableFuture<Runnable>> work = new HashMap<>();
		/**
		 * When set, new work is handed back already complete with a no-op.
		 */
		boolean completeAtStart;

		FakeBackend(List<LayerKey> layers) {
			this.layers = layers;
		}

		@Override public List<LayerKey> layers() { return layers; }
		/**
		 * A cube belongs to every layer whose inclusive cube-Y range holds its y, so overlapping
		 * layers give several indices and a cube outside all layers gives an empty list.
		 */
		@Override public List<Integer> layerIndicesForCube(CubePos cube) {
			List<Integer> indices = new ArrayList<>();
			for (int i = 0; i < layers.size(); i++) {
				if (cube.y() >= layers.get(i).minCubeY() && cube.y() <= layers.get(i).maxCubeY()) indices.add(i);
			}
			return indices;
		}
		/**
		 * Nothing counts as generated already, so each band in view has to be started.
		 */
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
		// The three limits are saved so the finally block can put the shared config back.
		int active = config.maxActiveLayerGenerations, starts = config.maxLayerGenerationStartsPerTick, queued = config.maxQueuedLayerGenerations;
		config.maxActiveLayerGenerations = 2;
		config.maxLayerGenerationStartsPerTick = 1;
		config.maxQueuedLayerGenerations = 4;
		// With 16-block cubes, low's top block 319 ends cube 19 and high begins at cube 20 (320 /
		// 16).
		LayerKey low = new LayerKey(-64, 319), high = new LayerKey(320, 447);
		FakeBackend backend = new FakeBackend(List.of(low, high));
		try {
			LayerGenerationManager manager = LayerGenerationManager.get(level);
			manager.installBackend(backend);
			CubePos center = CubePos.of(0, 19, 0);
			// A view one cube out from cube 19 spans cubes 18 to 20 and so reaches both layers of
			// column (0, 0), with low being the nearer.
			manager.updatePlayer(UUID.randomUUID(), center, CubeTrackingView.of(center, 1, 1));
			LayerGenerationKey first = new LayerGenerationKey(0, 0, low), second = new LayerGenerationKey(0, 0, high);
			// Until the set is cleared, the high band of column (0, 0) cannot start.
			backend.unloaded.add(second);

			manager.tick(level);
			assertEquals(List.of(first), backend.started);
			// One band is active, and the second value equals the maxQueuedLayerGenerations of 4
			// set above.
			assertEquals(new LayerGenerationManager.Snapshot(1, 4, 0, 0, 0), manager.snapshot());
			manager.tick(level); // the second band's column is not loaded: it waits and takes the tick's start
			// The third value now counts the band that is held back by its column.
			assertEquals(new LayerGenerationManager.Snapshot(1, 4, 1, 0, 0), manager.snapshot());
			backend.unloaded.clear();
			// With the column now allowed, this tick starts the second band, using the one start
			// allowed per tick.
			manager.tick(level);
			manager.tick(level); // two active: nothing starts
			assertEquals(List.of(first, second), backend.started);

			backend.work.get(first).complete(() -> {});
			// The second band's result throws when run, and the asserts below show the manager
			// treats this as a failure.
			backend.work.get(second).complete(() -> { throw new IllegalStateException("band failed"); });
			// These two ticks take in both results and, at one start per tick, begin two more
			// bands, which brings the start count to 4.
			manager.tick(level);
			manager.tick(level);
			assertEquals(4, backend.started.size());
			// The failed band is not started again.
			assertEquals(1, backend.started.stream().filter(second::equals).count());
			assertTrue(manager.isLayerReady(level, first) && !manager.isLayerReady(level, second));
			// Cube 5 lies in the ready low layer and cube 21 in the failed high one; cube 40 is
			// above both layers (high ends at cube 27) and counts as ready.
			assertTrue(manager.isCubeReady(level, CubePos.of(0, 5, 0)));
			assertFalse(manager.isCubeReady(level, CubePos.of(0, 21, 0)));
			assertTrue(manager.isCubeReady(level, CubePos.of(0, 40, 0)));
			// Compared with the first snapshot: two bands are active, one is ready and one is
			// blocked.
			assertEquals(new LayerGenerationManager.Snapshot(2, 4, 0, 1, 1), manager.snapshot());
		} finally {
			config.maxActiveLayerGenerations = active;
			config.maxLayerGenerationStartsPerTick = starts;
			config.maxQueuedLayerGenerations = queued;
			// Futures still pending are completed with a no-op, so no started work stays open
			// after the test.
			backend.work.values().forEach(work -> work.complete(() -> {}));
			LayerGenerationManager.unload(level);
		}
	}

	@Test
	void spawnBandsAreGeneratedInTheirColumnsWithinTheStartLimitAndAQuarantinedBandStaysBlocked(@TempDir Path world)
			throws Exception {
		Mc3Config config = Mc3Config.get();
		// The mode and the start limit are saved for the finally block; both are set before the
		// server and its level are built.
		String mode = config.generationMode;
		int starts = config.maxLayerGenerationStartsPerTick;
		config.generationMode = Mc3Config.MODE_DEFERRED_BAND;
		config.maxLayerGenerationStartsPerTick = 4;
		MinecraftServer server = HostWorld.server(world);
		ServerLevel level = server.overworld();
		try {
			ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
			LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
			Layer layer = generator.layers().getFirst();
			String fingerprint = layer.generationFingerprint(level.registryAccess());
			// Column (1, 0) was saved with its band quarantined.
			level.getChunkSource().addTicketWithRadius(new TicketType(0L, 0), new ChunkPos(1, 0), 0);
			// One level tick lets the ticket load column (1, 0), which getChunkNow below needs.
			level.tick(() -> true);
			// A fresh EMPTY state for the generator's layers has its first layer quarantined under
			// the layer's current fingerprint.
			BandGenerationState quarantined = BandGenerationState.forLayers(generator.layers(), List.of(fingerprint), ChunkStatus.EMPTY);
			quarantined.quarantine(layer, fingerprint);
			((BandGenerationStateAccess) level.getChunkSource().getChunkNow(1, 0)).mc3$setBandGenerationState(quarantined);

			// A cube retained before its band lands waits for it; a stored (air) cube is resident meanwhile.
			LevelCubeRepository repository = LevelCubeRepository.get(level);
			// Both cubes sit at cube y 4, blocks 64 to 79, in columns (0, 0) and (-1, 0).
			CubePos position = CubePos.of(0, 4, 0), stored = CubePos.of(-1, 4, 0);
			repository.retain(position);
			CompletableFuture<ResidentCube> waiting = repository.getOrGenerate(position);
			// The stored cube is a full, all-air section whose provenance names the layer's
			// current fingerprint.
			new CubeDiskStore(world).save(new StoredCube(stored, StoredCube.encodeSection(new LevelChunkSection(level.palettedContainerFactory())),
					new short[0], null, null, List.of(), List.of(), List.of(), ChunkStatus.FULL,
					CubeTerrainProvenance.generatedTerrain(fingerprint), true, 0L, 0L));
			repository.retain(stored);
			// The stored cube becomes resident from disk before any band has run.
			ResidentCube resident = LevelCubeRepositoryTest.await(repository, repository.getOrGenerate(stored));
			// This event is fired only after both cubes are set up, so the spawn bands begin with
			// them in place.
			ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
			LayerGenerationManager generation = LayerGenerationManager.get(level);
			// A square of columns reaching SPAWN_COMPLETION_RADIUS_CHUNKS each way from the
			// centre; a radius r gives (2r + 1)² bands, for example 25 when r is 2.
			int side = 2 * SpawnBandCompleter.SPAWN_COMPLETION_RADIUS_CHUNKS + 1;
			// Ticks until every band is ready or blocked, for at most a minute.
			for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end
					&& generation.snapshot().ready() + generation.snapshot().blocked() < side * side;) {
				level.tick(() -> true);
				ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
				// On no tick may more than the configured 4 bands be active.
				assertTrue(generation.snapshot().active() <= 4, generation.snapshot().toString());
			}
			// Every band except the quarantined one ends ready, and none is left active or
			// waiting.
			assertEquals(new LayerGenerationManager.Snapshot(0, 0, 0, side * side - 1, 1), generation.snapshot());
			LevelChunk column = level.getChunkSource().getChunkNow(0, 0);
			// Column (0, 0)'s band has reached at least the FEATURES status.
			assertTrue(((BandGenerationStateAccess) column).mc3$getBandGenerationState().isOrAfter(layer, fingerprint, ChunkStatus.FEATURES));

			// The waiting cube is sliced from its column, the band is imported into the resident one (its air takes
			// every generated state); a cube of the quarantined band never becomes ready.
			ResidentCube cube = LevelCubeRepositoryTest.await(repository, waiting);
			for (int y = 0; y < 16; y++) {
				// Cube y 4 starts at block 64 and cube x 0 at block x 0, so local (7, y, 9) is
				// block (7, 64 + y, 9).
				assertSame(column.getBlockState(new BlockPos(7, 64 + y, 9)), cube.getBlockState(7, y, 9));
				// Column -1 starts at block x -16, so block x -9 is local x 7 of the cube at (-1,
				// 4, 0).
				assertSame(level.getChunkSource().getChunkNow(-1, 0).getBlockState(new BlockPos(-9, 64 + y, 9)),
						resident.getBlockState(7, y, 9));
			}
			// Column (1, 0) is the quarantined one.
			assertFalse(generation.isCubeReady(level, CubePos.of(1, 4, 0)));
		} finally {
			config.generationMode = mode;
			config.maxLayerGenerationStartsPerTick = starts;
			// The static per-level services are cleared even when an assertion has failed.
			SpawnBandCompleter.onLevelUnload(level);
			LevelCubeRepository.unload(level);
			LayerGenerationManager.unload(level);
		}
	}

	@Test
	void haloLatchPassesThroughBeforeStartAndForFullColumns() {
		int full = ChunkLevel.byStatus(FullChunkStatus.FULL);
		// Before the start flag is set, the latch passes through even five levels above FULL.
		assertEquals(HaloColumnScoping.PASS_THROUGH, HaloColumnScoping.decideLatch(false, full + 5));
		assertEquals(HaloColumnScoping.PASS_THROUGH, HaloColumnScoping.decideLatch(true, full));
		// Only a started latch on a column one level past FULL is narrowed to the primary.
		assertEquals(HaloColumnScoping.PRIMARY_ONLY, HaloColumnScoping.decideLatch(true, full + 1));
	}

	@Test
	void bandPostProcessingOffsetsBecomeCubeLocal() {
		// chunk offsets pack x | y << 4 | z << 8; cube-local shorts use CubePos.packLocal's layout
		assertEquals(CubePos.packLocal(1, 2, 3), DeferredLayerSlices.cubeLocalPostProcessing((short) (1 | 2 << 4 | 3 << 8)));
	}
}
