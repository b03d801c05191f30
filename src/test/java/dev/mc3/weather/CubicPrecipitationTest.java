package dev.mc3.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class CubicPrecipitationTest {
	/**
	 * Used as the world's top block in every call below.
	 */
	private static final int TOP = 29_999_999;

	@Test
	void weatherSurfaceIsTheHighestBlockingBlockBetweenTheExposedSurfaceAndTheCoverAtAnyHeight() {
		// The exposed surface of a column 20 million blocks up, a pool two blocks above it.
		int surface = 20_000_000;
		IntFunction<BlockState> column = y -> y == surface + 2 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
		// The pool at surface + 2 blocks motion, so the weather surface is the block above it.
		assertEquals(surface + 3, CubicPrecipitation.motionBlockingSurfaceY(cube -> true, column, 5, 7, surface,
				surface + 40, TOP));
		// A cover right above the surface, or a cube that is not resident, ends the scan below the pool.
		assertEquals(surface, CubicPrecipitation.motionBlockingSurfaceY(cube -> true, column, 5, 7, surface,
				surface + 2, TOP));
		// 16 x 1,250,000 - 2 = 19,999,998. The pool at 20,000,000 lies in cube 1,250,000, which
		// the predicate reports as not resident, so the scan stops at cubeTop despite the
		// unbounded cover.
		int cubeTop = 16 * 1_250_000 - 2;
		IntFunction<BlockState> split = y -> y == cubeTop + 2 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
		assertEquals(cubeTop, CubicPrecipitation.motionBlockingSurfaceY(cube -> cube.y() < 1_250_000, split, 5, 7, cubeTop,
				Integer.MAX_VALUE, TOP));
	}

	@Test
	void snowAndStrikesNeedEveryCubeAroundThemResidentWithinTheWorld() {
		// x 15 is the last column of cube x 0, and z 0 the first of cube z 0, so the halo crosses
		// into x cube 1 and z cube -1.
		BlockPos top = new BlockPos(15, 20_000_000, 0);
		assertTrue(CubicPrecipitation.hasResidentCubeHalo(cube -> true, top.below(), top));
		// The halo reaches the neighbouring cube across x = 16 and z = -1.
		assertFalse(CubicPrecipitation.hasResidentCubeHalo(cube -> cube.x() == 0, top.below(), top));
		assertFalse(CubicPrecipitation.hasResidentCubeHalo(cube -> cube.z() == 0, top.below(), top));
		BlockPos ceiling = new BlockPos(0, TOP, 0);
		// At the world's top the halo would reach past it, so even with every cube resident the
		// answer is false.
		assertFalse(CubicPrecipitation.hasResidentCubeHalo(cube -> true, ceiling.below(), ceiling));
	}
}
