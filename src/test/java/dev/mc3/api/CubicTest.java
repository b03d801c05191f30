/*
 * Covers cubic-level detection by dimension type, vertical view distance (which follows the
 * horizontal one unless configured and is clamped), and collision clamping against unknown cubes.
 */
package dev.mc3.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.api.cube.CubeReadiness;
import dev.mc3.server.HostWorld;

import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubicTest {
	@Test
	void aLevelIsCubicByItsDimensionTypeTag(@TempDir Path world) throws Exception {
		assertTrue(Cubic.isCubic(HostWorld.server(world).overworld()));
		// A DimensionType built directly carries no tags, so it is not cubic.
		assertFalse(Cubic.isCubic(Holder.direct(new DimensionType(true))));
	}

	@Test
	void verticalViewDistanceFollowsTheHorizontalOneUnlessConfiguredAndIsClamped() {
		Mc3Config config = Mc3Config.get();
		int configured = config.verticalViewDistance;
		try {
			// With -1 the result follows the horizontal distance within a clamp: 1 becomes 2, 12
			// stays 12 and 100 becomes 64.
			config.verticalViewDistance = -1;
			assertEquals(2, Cubic.verticalViewDistance(1));
			assertEquals(12, Cubic.verticalViewDistance(12));
			assertEquals(64, Cubic.verticalViewDistance(100));
			config.verticalViewDistance = 5;
			// A configured value replaces the horizontal distance.
			assertEquals(5, Cubic.verticalViewDistance(32));
		} finally {
			config.verticalViewDistance = configured;
		}
	}

	@Test
	void movementStopsAtTheFirstUnknownCube() {
		AABB player = new AABB(4, 4, 4, 5, 6, 5);
		Vec3 fall = new Vec3(0.5, -20, 0);
		// Only the cubes at y >= 0 are known: the fall stops at the cube boundary, the sideways part stays.
		Vec3 clamped = CubeReadiness.clampToKnown(player, fall, 0, cube -> cube.y() >= 0);
		assertEquals(0.5, clamped.x);
		assertEquals(-4, clamped.y, 1e-6);
		assertTrue(clamped.y > -4);
		// When every cube is known, the movement comes back unchanged.
		assertEquals(fall, CubeReadiness.clampToKnown(player, fall, 0, cube -> true));
		// Neither a box reaching y 30,000,001 nor one with a NaN bound counts as fully known, even
		// when every cube is known.
		assertFalse(CubeReadiness.allCubesKnown(new AABB(0, 29_999_999, 0, 1, 30_000_001, 1), cube -> true));
		assertFalse(CubeReadiness.allCubesKnown(new AABB(0, 0, 0, Double.NaN, 1, 1), cube -> true));
	}
}
