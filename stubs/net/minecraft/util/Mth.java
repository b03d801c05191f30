// Stand-in for Minecraft (math helpers): floor, clamp and powers of two.
package net.minecraft.util;

public class Mth {
	public static int floor(final double value) {
		final int truncated = (int) value;
		return value < truncated ? truncated - 1 : truncated;
	}

	public static int clamp(final int value, final int min, final int max) {
		return Math.min(Math.max(value, min), max);
	}

	/** The smallest power of two at least {@code value} (1 for values up to 1). */
	public static int smallestEncompassingPowerOfTwo(final int value) {
		return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
	}
}
