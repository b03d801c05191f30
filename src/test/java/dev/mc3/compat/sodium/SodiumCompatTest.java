/*
 * Checks that SodiumCompat forwards cube events to Sodium's render section manager as section
 * calls at the cube's own coordinates, and only once the level is cubic. It also checks that
 * captureDirectSky gives meshing a per-block direct-sky brightness from mirrored cubes. Both tests
 * clear client state in finally.
 */
package dev.mc3.compat.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.TestClient;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;
import dev.mc3.net.payload.CubicLevelConfigPayload;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager.Call;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J20: Sodium's sections follow the cubes, one per cube at any height, only in cubic levels; meshing reads direct-sky cover. */
class SodiumCompatTest {
	@Test
	void sectionsAreAddedRebuiltAndRemovedPerCube() {
		final Minecraft client = TestClient.client(new Vec3(8, 8, 8));
		final ClientLevel level = client.level;
		// The manager records each call it receives into this list.
		final List<Call> calls = new SodiumWorldRenderer().mc3$getRenderSectionManager().calls();
		final LevelChunkSection section = new LevelChunkSection(TestClient.CONTAINERS);
		// Cube Y 100,000 lies far outside the level's 384-block height, so the calls carry a
		// section Y that no vanilla section has.
		final CubePos high = CubePos.of(2, 100_000, -3);
		// Before any config the level is not cubic, so the event is dropped and no call is
		// recorded.
		SodiumCompat.onCubeApplied(level, high, section, null, null);
		assertEquals(List.of(), calls);
		try {
			CubicClientState.onLevelConfig(client, new CubicLevelConfigPayload(level.dimension().identifier(), 4));
			// Applying, changing before and after a block is set (with the flag false, then true)
			// and forgetting, in that order, produce the five recorded calls.
			SodiumCompat.onCubeApplied(level, high, section, null, null);
			SodiumCompat.onCubeChanged(level, high, section, null, null, false);
			section.setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState(), false);
			SodiumCompat.onCubeChanged(level, high, section, null, null, true);
			SodiumCompat.onCubeForgot(level, high);
			// Every recorded call carries the cube's (2, 100000, -3) unchanged as its section
			// position.
			assertEquals(List.of(new Call("onSectionAdded", 2, 100_000, -3, false),
					new Call("scheduleRebuild", 2, 100_000, -3, true),
					new Call("onSectionRemoved", 2, 100_000, -3, false),
					new Call("onSectionAdded", 2, 100_000, -3, false),
					new Call("onSectionRemoved", 2, 100_000, -3, false)), calls);
		} finally {
			CubicClientState.clear();
		}
	}

	@Test
	void meshingSeesDirectSkyShadowUnderAMirroredCubesBlocks() {
		final Minecraft client = TestClient.client(new Vec3(8, 8, 8));
		try {
			CubicClientState.onLevelConfig(client, new CubicLevelConfigPayload(client.level.dimension().identifier(), 4));
			ClientCubeCache.applyCube(client, TestClient.cube(CubePos.of(0, 0, 0), Blocks.STONE.defaultBlockState()));
			// The box covers cube (0, 0, 0), blocks 0 to 15 on each axis.
			final SodiumCompat.DirectSkySnapshot sky = SodiumCompat.captureDirectSky(client.level, new BoundingBox(0, 0, 0, 15, 15, 15));
			// The stone at (1, 2, 3) shades the block below it, (1, 1, 3), to 0. The block above
			// it, (1, 3, 3), and the one beside it, (2, 1, 3), keep 15, and y 16 lies outside the
			// box and reads -1.
			assertEquals(List.of(0, 15, 15, -1), List.of(sky.brightness(new BlockPos(1, 1, 3)), sky.brightness(new BlockPos(1, 3, 3)),
					sky.brightness(new BlockPos(2, 1, 3)), sky.brightness(new BlockPos(1, 16, 3))));
		} finally {
			CubicClientState.clear();
			ClientCubeCache.clear();
		}
	}
}
