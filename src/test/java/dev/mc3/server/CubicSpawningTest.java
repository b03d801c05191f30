/*
 * Checks the cubic spawning helpers on plain inputs. verticalWindow turns a tracking view around a
 * cube into a block range, or null. randomResidentY draws a Y inside the resident cubes of a
 * range. findSurfaceY searches a fake column in which blocks above 100 are unknown. Cubes are 16
 * blocks tall, so cube n spans blocks 16n to 16n + 15.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class CubicSpawningTest {
	@Test
	void spawnYIsChosenInsideResidentCubesOfThePlayersWindow() {
		var window = CubicNaturalSpawning.verticalWindow(CubeTrackingView.of(CubePos.of(0, 4, 0), 2, 1), 1, 1, 70, -64, 319);
		// Cubes 3 to 5 around the view's centre cube 4 give blocks 48 (3 × 16) through 95 (5 × 16
		// + 15).
		assertEquals(new CubicNaturalSpawning.VerticalWindow(48, 95), window);
		assertNull(CubicNaturalSpawning.verticalWindow(CubeTrackingView.of(CubePos.of(0, 4, 0), 2, 1), 3, 0, 70, -64, 319));
		assertNull(CubicNaturalSpawning.verticalWindow(CubeTrackingView.of(CubePos.of(0, 4, 0), 2, 1), 0, 0, 300, -64, 319));

		// cubes 2 and 3 resident: blocks whose vertical neighbour lies in cube 1 or 4 are left out
		RandomSource random = RandomSource.create(7L);
		Set<Integer> cubes = new HashSet<>();
		for (int sample = 0; sample < 200; sample++) {
			int y = CubicNaturalSpawning.randomResidentY(random, 0, 100, cubeY -> cubeY == 2 || cubeY == 3).orElseThrow();
			// Cube 2 starts at block 32 and cube 3 ends at 63, so dropping the two blocks next to
			// cubes 1 and 4 leaves 33 to 62.
			assertTrue(y >= 33 && y <= 62, "y " + y);
			// y >> 4 is the cube index, and 200 draws are expected to land in both cubes.
			cubes.add(y >> 4);
		}
		assertEquals(Set.of(2, 3), cubes);
		// When no cube in 0..100 is resident, the result is empty.
		assertEquals(OptionalInt.empty(), CubicNaturalSpawning.randomResidentY(random, 0, 100, cubeY -> cubeY == 7));
	}

	@Test
	void spawnerSurfaceSearchStaysInKnownBlocks() {
		BlockState stone = Blocks.STONE.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
		// stone below 64, air up to 100, unknown (not resident) above
		IntFunction<Optional<BlockState>> column = y -> y > 100 ? Optional.empty()
				: Optional.of(y < 64 ? stone : air);
		// From 70 with a reach of 10, the search finds the stone, whose top block is 63, and
		// returns the block above it, 64. With a reach of 5 it does not get down that far and
		// returns empty.
		assertEquals(OptionalInt.of(64), CubicSpawnerSafety.findSurfaceY(70, 10, column, state -> !state.isAir()));
		assertEquals(OptionalInt.empty(), CubicSpawnerSafety.findSurfaceY(70, 5, column, state -> !state.isAir()));
		assertThrows(IllegalArgumentException.class, () -> CubicSpawnerSafety.findSurfaceY(70, -1, column, state -> true));
	}
}
