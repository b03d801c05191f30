// Stand-in for Minecraft (SectionPos): 16-block section coordinates.
package net.minecraft.core;

/** Conversions between block and section coordinates. */
public final class SectionPos {
	private SectionPos() {
	}

	public static int blockToSectionCoord(int blockCoord) {
		return blockCoord >> 4;
	}
}
