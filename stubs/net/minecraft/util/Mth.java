// Stand-in for Minecraft (math helpers): floor and clamp.
package net.minecraft.util;

public class Mth {
	public static int floor(final double value) {
		final int truncated = (int) value;
		return value < truncated ? truncated - 1 : truncated;
	}

	public static int clamp(final int value, final int min, final int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float sin(final float value) {
		return (float) Math.sin(value);
	}

	public static float cos(final float value) {
		return (float) Math.cos(value);
	}

	public static int abs(final int value) {
		return Math.abs(value);
	}

	public static float abs(final float value) {
		return Math.abs(value);
	}

	public static float randomBetween(final RandomSource random, final float min, final float max) {
		return random.nextFloat() * (max - min) + min;
	}

	/** The smallest power of two at least {@code value} (1 for 0 and below). */
	public static int smallestEncompassingPowerOfTwo(final int value) {
		return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
	}
}
