/*
 * Checks CubePos's coordinate limits, the mapping between cube and block coordinates, the packing
 * of a block's local position into a short, and the round trip through a network buffer.
 */
package dev.mc3.api.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class CubePosTest {
	@Test
	void rangesFollowTheBlockBoundary() {
		// Block coordinates run from -30,000,000 to 29,999,999 inclusive, and cube coordinates
		// from -1,875,000 to 1,874,999, which is the block range divided by 16.
		assertTrue(CubePos.isBlockCoordinate(-30_000_000) && CubePos.isBlockCoordinate(29_999_999));
		assertFalse(CubePos.isBlockCoordinate(-30_000_001) || CubePos.isBlockCoordinate(30_000_000));
		assertTrue(CubePos.isCubeCoordinate(-1_875_000) && CubePos.isCubeCoordinate(1_874_999));
		assertFalse(CubePos.isCubeCoordinate(-1_875_001) || CubePos.isCubeCoordinate(1_875_000));
		// of rejects a cube coordinate one past the top limit.
		assertThrows(IllegalArgumentException.class, () -> CubePos.of(0, 1_875_000, 0));
		// ofBlock rounds down: block -1 falls in cube -1, -30,000,000 in cube -1,875,000, and
		// 29,999,999 (1,874,999.94 times 16) in cube 1,874,999.
		assertEquals(CubePos.of(-1, -1_875_000, 1_874_999), CubePos.ofBlock(-1, -30_000_000, 29_999_999));
		// Cube Y -1 spans blocks -16 to -1.
		assertEquals(-16, CubePos.of(0, -1, 0).minBlockY());
		assertEquals(-1, CubePos.of(0, -1, 0).maxBlockY());
	}

	@Test
	void localPackingUsesTheSectionRelativeLayout() {
		final short packed = CubePos.packLocal(1, 2, 3);
		// The layout puts x in bits 8 to 11, z in bits 4 to 7 and y in bits 0 to 3, so (1, 2, 3)
		// packs to 256 + 48 + 2 = 306.
		assertEquals(1 << 8 | 3 << 4 | 2, packed);
		assertEquals(1, CubePos.localX(packed));
		assertEquals(2, CubePos.localY(packed));
		assertEquals(3, CubePos.localZ(packed));
		final short corner = CubePos.packLocal(15, 15, 15);
		final CubePos cube = CubePos.of(-2, 3, 0);
		// Cube X -2 starts at block -32, so local 15 gives -17; cube Y 3 starts at 48, giving 63;
		// cube Z 0 gives 15.
		assertEquals(-17, cube.blockX(corner));
		assertEquals(63, cube.blockY(corner));
		assertEquals(15, cube.blockZ(corner));
		// Each local coordinate must lie in 0..15, so 16 and -1 are both rejected.
		assertThrows(IllegalArgumentException.class, () -> CubePos.packLocal(16, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> CubePos.packLocal(0, -1, 0));
	}

	@Test
	void bufferRoundTripKeepsExtremes() {
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		final CubePos low = CubePos.of(-1_875_000, -1_875_000, -1_875_000);
		final CubePos high = CubePos.of(1_874_999, 0, 1_874_999);
		// Both positions share one buffer and are read back in write order; an unreadable buffer
		// afterwards shows the reads consumed exactly the bytes written.
		low.write(buffer);
		high.write(buffer);
		assertEquals(low, CubePos.read(buffer));
		assertEquals(high, CubePos.read(buffer));
		assertFalse(buffer.isReadable());
	}
}
