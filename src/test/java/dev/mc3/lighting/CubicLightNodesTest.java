/*
 * Checks CubicLightNodes' packing of block positions into longs for cubic light engines. It covers
 * round trips at each field's range edges, stepping to a neighbour, Y flattening, and the plain
 * BlockPos encoding used when the flag is false.
 */
package dev.mc3.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** Cubic light nodes: 24/16/24-bit packing at the range edges, stepping, Y flattening and the vanilla fallback. */
class CubicLightNodesTest {
	/**
	 * Unpacks a cubic node into its x, y and z, for comparison as a list.
	 */
	private static List<Integer> unpacked(final long node) {
		return List.of(CubicLightNodes.getX(true, node), CubicLightNodes.getY(true, node), CubicLightNodes.getZ(true, node));
	}

	@Test
	void packsSignedCoordinatesAtTheRangeEdges() {
		final int minH = CubicLightNodes.MIN_HORIZONTAL;
		final int maxH = CubicLightNodes.MAX_HORIZONTAL;
		// Each field is tried at both its minimum and maximum, swapped between the two cases, so
		// the sign survives in every field.
		assertEquals(List.of(minH, CubicLightNodes.MAX_Y, maxH), unpacked(CubicLightNodes.asLong(true, minH, CubicLightNodes.MAX_Y, maxH)));
		assertEquals(List.of(maxH, CubicLightNodes.MIN_Y, minH), unpacked(CubicLightNodes.asLong(true, maxH, CubicLightNodes.MIN_Y, minH)));
		// -1 on x and z round-trips with its sign intact.
		assertEquals(List.of(-1, 0, -1), unpacked(CubicLightNodes.asLong(true, new BlockPos(-1, 0, -1))));
	}

	@Test
	void stepsAcrossZeroAndFlattensTheLocalY() {
		final long node = CubicLightNodes.asLong(true, 0, 0, 5);
		// Stepping down from y 0 gives -1, while x 0 and z 5 stay intact.
		assertEquals(List.of(0, -1, 5), unpacked(CubicLightNodes.offset(true, node, Direction.DOWN)));
		// Flattening rounds Y down to a multiple of 16, so -35 becomes -48 and 47 becomes 32,
		// while X and Z are kept.
		assertEquals(List.of(7, -48, -9), unpacked(CubicLightNodes.getFlatIndex(true, CubicLightNodes.asLong(true, 7, -35, -9))));
		assertEquals(List.of(7, 32, -9), unpacked(CubicLightNodes.getFlatIndex(true, CubicLightNodes.asLong(true, 7, 47, -9))));
	}

	@Test
	void vanillaEnginesKeepBlockPosLongs() {
		// With the flag false, nodes are ordinary BlockPos longs, so a negative Y such as -70
		// reads back unchanged.
		assertEquals(BlockPos.asLong(3, -70, 4), CubicLightNodes.asLong(false, 3, -70, 4));
		assertEquals(-70, CubicLightNodes.getY(false, BlockPos.asLong(3, -70, 4)));
	}
}
