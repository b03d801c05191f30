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
}
