// Stand-in for Minecraft (CarvingMask): the blocks of a chunk already carved.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** One bit per block of a 16-wide chunk column of the given height. */
public class CarvingMask {
	private final int minY;
	private final BitSet mask;

	public CarvingMask(int height, int minY) {
		this.minY = minY;
		this.mask = new BitSet(256 * height);
	}

	public void set(int x, int y, int z) {
		this.mask.set(this.index(x, y, z));
	}

	public boolean get(int x, int y, int z) {
		// Reads only the bits; Minecraft's also checks an additional mask.
		return this.mask.get(this.index(x, y, z));
	}

	private int index(int x, int y, int z) {
		return x & 15 | (z & 15) << 4 | (y - this.minY) << 8;
	}
}
