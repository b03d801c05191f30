/*
 * Exercises LevelCubeRepository against a host server. A generated cube is edited, saved on the
 * before-save event, evicted once released, read back, and found again after a restart on the same
 * folder. Other tests check that cubes 4096 cube Ys apart in one column stay separate, that an
 * unreadable cube file fails for good and is counted once, and that unified mode slices
 * pregenerated cubes from their column. The await helper is also used by other tests, because
 * repository futures are driven here by draining main-thread completions.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.CubeDiskStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LevelCubeRepositoryTest {
	/** Drains the repository until the preparation is done; fails after a minute. */
	static ResidentCube await(LevelCubeRepository repository, CompletableFuture<ResidentCube> future) {
		// Completions are drained on the calling thread, which plays the main thread here;
		// onSpinWait only eases the busy loop.
		for (long end = System.nanoTime() + 60_000_000_000L; !future.isDone() && System.nanoTime() < end;) {
			repository.drainMainThreadCompletions();
			Thread.onSpinWait();
		}
		assertTrue(future.isDone(), "not prepared within a minute");
		// join rethrows a failed preparation as a CompletionException, which the unreadable-file
		// test relies on.
		return future.join();
	}

	@Test
	void generatedCubeIsSavedEvictedAndReadBackAfterARestart(@TempDir Path world) throws Exception {
		MinecraftServer server = HostWorld.server(world);
		ServerLevel level = server.overworld();
		// Firing the load event is expected to create the repository, so the lookup below does not
		// return null.
		ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		CubePos position = CubePos.of(0, 3, 0);
		repository.retain(position);
		ResidentCube cube = await(repository, repository.getOrGenerate(position));
		// A freshly generated cube starts out dirty and published.
		assertTrue(cube.isDirty() && repository.isRuntimePublishedResident(position));
		cube.setBlockState(1, 2, 3, Blocks.GLOWSTONE.defaultBlockState());

		ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(server, true, false);
		Path file = new CubeDiskStore(world).pathFor(position);
		// Cube files live under mc3/cubes, with names that begin with "c.".
		assertTrue(file.startsWith(world.resolve("mc3/cubes")) && file.getFileName().toString().startsWith("c."));
		assertTrue(Files.isRegularFile(file) && repository.isPersistedOnDisk(position));
		// Saving clears the dirty flag.
		assertFalse(cube.isDirty());

		// Unreferenced and clean: evicted after the grace drains.
		repository.release(position);
		// The loop runs 101 drains, which is enough for the eviction grace to pass.
		for (int drain = 0; drain <= 100; drain++) {
			repository.drainMainThreadCompletions();
		}
		assertTrue(repository.getIfLoaded(position).isEmpty());

		repository.retain(position);
		ResidentCube read = await(repository, repository.getOrGenerate(position));
		assertSame(Blocks.GLOWSTONE.defaultBlockState(), read.getBlockState(1, 2, 3));
		// A flush writes only dirty residents; stopping writes the changed one.
		Files.delete(file);
		LevelCubeRepository.flushAndWaitIfPresent(level);
		assertFalse(Files.exists(file));
		// This change makes the cube dirty again, so stopping has to write it.
		read.setBlockState(4, 5, 6, Blocks.WATER.defaultBlockState());
		// The stopping, unload and stopped events run in the order the host uses.
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
		ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
		assertTrue(Files.isRegularFile(file));

		// After a restart on the same world folder the cube is read back with both changes.
		ServerLevel restarted = HostWorld.server(world).overworld();
		// The restarted server's repository reads the cube straight from disk, with no future.
		ResidentCube reread = LevelCubeRepository.get(restarted).demandStoredResidentForSynchronousRead(position);
		assertSame(Blocks.GLOWSTONE.defaultBlockState(), reread.getBlockState(1, 2, 3));
		assertSame(Blocks.WATER.defaultBlockState(), reread.getBlockState(4, 5, 6));
		LevelCubeRepository.unload(restarted);
	}

	@Test
	void cubesOfOneColumn4096SectionsApartHoldTheirOwnTerrain(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		LevelCubeRepository repository = LevelCubeRepository.get(level);
		// The two cubes are 4100 - 4 = 4096 cube Ys apart in column (0, 0); the high one is far
		// above terrain and all air.
		CubePos gap = CubePos.of(0, 4100, 0);
		CubePos stone = CubePos.of(0, 4, 0);
		repository.retain(gap);
		repository.retain(stone);
		assertTrue(await(repository, repository.getOrGenerate(gap)).hasOnlyAir());
		assertSame(Blocks.STONE.defaultBlockState(), await(repository, repository.getOrGenerate(stone)).getBlockState(7, 7, 7));
		LevelCubeRepository.unload(level);
	}

	@Test
	void unreadableCubeFileIsATerminalFailureCountedOnce(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		CubePos position = CubePos.of(2, -1, 5);
		Path file = new CubeDiskStore(world).pathFor(position);
		Files.createDirectories(file.getParent());
		// Three bytes that do not make up a cube file.
		Files.write(file, new byte[] {1, 2, 3});
		LevelCubeRepository repository = LevelCubeRepository.get(level);
		repository.retain(position);
		// The join inside await wraps the failure.
		CompletionException failure = org.junit.jupiter.api.Assertions.assertThrows(CompletionException.class,
				() -> await(repository, repository.getOrGenerate(position)));
		assertTrue(LevelCubeRepository.isTerminalFailure(failure));
		assertEquals(1, repository.terminalFailureCount());
		// Not tried again: the next demand fails at once.
		assertInstanceOf(CubeDataCompatibilityException.class,
				repository.getOrGenerate(position).handle((cube, again) -> again).join());
		LevelCubeRepository.unload(level);
	}

	@Test
	void unifiedModeSlicesPregeneratedCubesFromTheColumnTheirTicketLoads(@TempDir Path world) throws Exception {
		Mc3Config config = Mc3Config.get();
		config.generationMode = Mc3Config.MODE_UNIFIED;
		MinecraftServer server = HostWorld.server(world);
		ServerLevel level = server.overworld();
		try {
			ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
			// start returns null here, and the task then runs.
			assertNull(CubePregenerator.start(level, 0, 0, 0, 3, 4));
			// The level is ticked as the host would tick it until no pregeneration task remains,
			// for at most a minute.
			for (long end = System.nanoTime() + 60_000_000_000L; CubePregenerator.hasActiveTasks() && System.nanoTime() < end;) {
				level.tick(() -> true);
				ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
			}
			assertFalse(CubePregenerator.hasActiveTasks());
			LevelChunk column = level.getChunkSource().getChunkNow(0, 0);
			// The pregenerated cube at y 4 is read from storage, and its blocks must match the
			// column's blocks 64 to 79.
			ResidentCube cube = LevelCubeRepository.get(level).demandStoredResidentForSynchronousRead(CubePos.of(0, 4, 0));
			for (int y = 0; y < 16; y++) {
				assertSame(column.getBlockState(new BlockPos(2, 64 + y, 13)), cube.getBlockState(2, y, 13));
			}
		} finally {
			// The finally block sets per-cube mode back.
			config.generationMode = Mc3Config.MODE_PER_CUBE;
			LevelCubeRepository.unload(level);
		}
	}
}
