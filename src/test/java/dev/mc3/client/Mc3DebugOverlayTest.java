/*
 * Checks the lines the debug overlay adds. A non-cubic level gets none. A cubic level gets a
 * client line on known cubes and render queues, plus a server line taken from the integrated
 * server's level, all inserted before the "Debug charts" footer. An anonymous IntegratedServer
 * holds a ServerLevel for the client's dimension, so the server side has generation and repository
 * counts to report.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.server.LevelCubeRepository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: the debug screen's MC³ lines, before its footer, with the integrated server's lines in single player. */
class Mc3DebugOverlayTest {
	@Test
	void linesCountKnownAndExpectedCubesAndAddTheServerLines(@TempDir final Path world) {
		final Minecraft client = TestClient.client(new Vec3(8, 8, 8));
		final ClientLevel level = client.level;
		final List<String> lines = new ArrayList<>(List.of("FPS", "Debug charts: [Alt+F1]"));
		final ServerLevel[] serverLevel = new ServerLevel[1];
		try {
			// The level is not cubic yet, so nothing is added.
			Mc3DebugOverlay.appendLines(client, lines);
			assertEquals(2, lines.size());

			CubicClientState.onLevelConfig(client, new CubicLevelConfigPayload(level.dimension().identifier(), 1));
			// Cube Y 100 lies above the level's sections, so it is known but not mirrored, which
			// gives "1/1875 (0 mirrored" in the expected line.
			ClientCubeCache.applyCube(client, TestClient.cube(CubePos.of(0, 100, 0), Blocks.STONE.defaultBlockState()));
			// The initializer block registers the test level under the client's dimension key, so
			// the overlay can find a server level for it.
			client.singleplayerServer = new IntegratedServer(world, 12) {
				{
					serverLevel[0] = new TestServerLevel(this, level);
					this.levels.put(level.dimension(), serverLevel[0]);
				}

				@Override
				public RegistryAccess registryAccess() {
					return null;
				}

				@Override
				public WorldData getWorldData() {
					return () -> new WorldOptions(0L, false);
				}
			};
			// Creates the repository for that level, which supplies the "repo" counts in the
			// server line.
			LevelCubeRepository.get(serverLevel[0]);
			Mc3DebugOverlay.appendLines(client, lines);
			client.singleplayerServer.runAllTasks();
			// Removing index 1 drops a line that the first call inserted after "FPS", so the final
			// list holds only the second call's lines before the footer.
			lines.subList(1, 2).clear();
			Mc3DebugOverlay.appendLines(client, lines);
			assertEquals(List.of("FPS",
					"[MC3] cubes 1/1875 (0 mirrored, +0 pending) | render 0 light, 0 relight queued",
					"[MC3 srv] gen 0 active / 0 queued | repo 0 allocated / 0 referenced, 0 terminal failures",
					"Debug charts: [Alt+F1]"), lines);
		} finally {
			// Unloads the repository and clears the three client stores, so later tests start
			// empty.
			LevelCubeRepository.unload(serverLevel[0]);
			CubicClientState.clear();
			ClientCubeCache.clear();
			ClientPlayerReadiness.clear();
		}
	}

	/** The integrated server's copy of the client's level. */
	private static final class TestServerLevel extends ServerLevel {
		/**
		 * Takes the client level's dimension, type and container factory, with the same minimum Y
		 * of -64 and height of 384 as TestClient's level.
		 */
		TestServerLevel(final IntegratedServer server, final ClientLevel level) {
			super(server, level.dimension(), level.dimensionTypeRegistration(), level.palettedContainerFactory(), -64, 384,
					null, null);
		}

		@Override
		public LevelData getLevelData() {
			return null;
		}

		@Override
		public DifficultyInstance getCurrentDifficultyAt(final BlockPos pos) {
			return null;
		}

		@Override
		public WorldBorder getWorldBorder() {
			return null;
		}

		@Override
		public FeatureFlagSet enabledFeatures() {
			return null;
		}

		@Override
		public EnvironmentAttributeReader environmentAttributes() {
			return null;
		}
	}
}
