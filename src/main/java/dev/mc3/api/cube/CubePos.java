/*
 * Immutable cube coordinates that are range-checked, with helpers to convert between block
 * coordinates, cube coordinates and the packed cube-local short, plus a VarInt wire form. Every
 * way of building one (`of`, `ofBlock`, `read`) goes through the compact constructor, so an
 * out-of-range cube, including one decoded from a buffer, throws. The `blockX`/`blockY`/`blockZ`
 * methods add a packed local offset back onto the cube's origin.
 */
package dev.mc3.api.cube;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Position of one 16³ cube, in cube coordinates (block coordinate {@code >> 4}) on every axis.
 *
 * <p>Cube-local block positions pack into a twelve-bit {@code short} in vanilla's
 * {@code SectionPos.sectionRelativePos} layout: {@code x << 8 | z << 4 | y}.</p>
 */
public record CubePos(int x, int y, int z) implements Comparable<CubePos> {
	public static final int MIN_BLOCK_COORDINATE = -30_000_000;
	public static final int MAX_BLOCK_COORDINATE = 29_999_999;
	/**
	 * Arithmetic shift of the block limits: -30_000_000 >> 4 = -1_875_000 and 29_999_999 >> 4 =
	 * 1_874_999, so every in-range block coordinate maps to an in-range cube coordinate.
	 */
	public static final int MIN_CUBE_COORDINATE = MIN_BLOCK_COORDINATE >> 4;
	public static final int MAX_CUBE_COORDINATE = MAX_BLOCK_COORDINATE >> 4;

	public CubePos {
		// Each axis is checked separately, and the message reports all three values.
		if (!isCubeCoordinate(x) || !isCubeCoordinate(y) || !isCubeCoordinate(z)) {
			throw new IllegalArgumentException("Cube coordinate outside " + MIN_CUBE_COORDINATE + ".."
				+ MAX_CUBE_COORDINATE + ": (" + x + ", " + y + ", " + z + ")");
		}
	}

	public static CubePos of(final int x, final int y, final int z) {
		return new CubePos(x, y, z);
	}

	/** The cube holding a block. */
	public static CubePos ofBlock(final int blockX, final int blockY, final int blockZ) {
		// `>> 4` floors toward negative infinity, so block -1 lands in cube -1 (not 0) and block
		// 16 lands in cube 1; a block whose cube falls outside the limits makes the constructor
		// throw.
		return new CubePos(blockX >> 4, blockY >> 4, blockZ >> 4);
	}

	public static boolean isBlockCoordinate(final int coordinate) {
		return coordinate >= MIN_BLOCK_COORDINATE && coordinate <= MAX_BLOCK_COORDINATE;
	}

	public static boolean isCubeCoordinate(final int coordinate) {
		return coordinate >= MIN_CUBE_COORDINATE && coordinate <= MAX_CUBE_COORDINATE;
	}

	/** Packs cube-local coordinates, each in 0..15. */
	public static short packLocal(final int localX, final int localY, final int localZ) {
		// ORing the three values and shifting out the low four bits leaves zero only when each is
		// in 0..15; a negative value keeps its sign bits set, so it fails too. For example, 16 >>>
		// 4 = 1.
		if ((localX | localY | localZ) >>> 4 != 0) {
			throw new IllegalArgumentException(
				"Cube-local coordinates must be in 0..15, got (" + localX + ", " + localY + ", " + localZ + ")");
		}
		// Example: local (1, 2, 3) packs to 1 << 8 | 3 << 4 | 2 = 306; the largest value, 0xFFF =
		// 4095, still fits a positive short.
		return (short) (localX << 8 | localZ << 4 | localY);
	}

	public static int localX(final short packedLocal) {
		// The short widens to int before the shift, and the mask keeps four bits, so the result is
		// in 0..15 for any short.
		return packedLocal >>> 8 & 0xF;
	}

	public static int localY(final short packedLocal) {
		return packedLocal & 0xF;
	}

	public static int localZ(final short packedLocal) {
		return packedLocal >>> 4 & 0xF;
	}

	public static CubePos read(final FriendlyByteBuf buffer) {
		return new CubePos(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
	}

	public void write(final FriendlyByteBuf buffer) {
		buffer.writeVarInt(x);
		buffer.writeVarInt(y);
		buffer.writeVarInt(z);
	}

	public int blockX(final short packedLocal) {
		// The cube origin plus the local offset; at the top cube, 1_874_999 << 4 + 15 =
		// 29_999_999, which stays inside int.
		return (x << 4) + localX(packedLocal);
	}

	public int blockY(final short packedLocal) {
		return (y << 4) + localY(packedLocal);
	}

	public int blockZ(final short packedLocal) {
		return (z << 4) + localZ(packedLocal);
	}

	public int minBlockY() {
		return y << 4;
	}

	public int maxBlockY() {
		return (y << 4) + 15;
	}

	/** Squared distance in cube units. */
	public long distSqr(final CubePos other) {
		// Differences are taken in long, and each is at most about 3.75 million, so the squared
		// sum cannot overflow.
		final long dx = (long) x - other.x;
		final long dy = (long) y - other.y;
		final long dz = (long) z - other.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** Orders by x, then y, then z. */
	@Override
	public int compareTo(final CubePos other) {
		// Lexicographic on x, then y, then z, which agrees with the record's field-wise equals.
		int result = Integer.compare(x, other.x);
		if (result == 0) {
			result = Integer.compare(y, other.y);
		}
		return result != 0 ? result : Integer.compare(z, other.z);
	}
}
