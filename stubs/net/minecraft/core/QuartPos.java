// Stand-in for Minecraft (QuartPos): quarter-section (4-block) biome coordinates.
package net.minecraft.core;

/** Conversions between block and quart (4-block cell) coordinates. */
public final class QuartPos {
	private QuartPos() {
	}

	public static int fromBlock(int blockCoord) {
		return blockCoord >> 2;
	}

	public static int fromSection(int sectionCoord) {
		return sectionCoord << 2;
	}

	public static int toBlock(int quartCoord) {
		return quartCoord << 2;
	}
}
