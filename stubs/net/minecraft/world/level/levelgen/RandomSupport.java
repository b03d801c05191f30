// Stand-in for Minecraft (RandomSupport): seed mixing helpers.
package net.minecraft.world.level.levelgen;

/** Seed mixing for world generation. */
public final class RandomSupport {
	private RandomSupport() {
	}

	/** Stafford's variant 13 of the 64-bit finalizer: spreads every input bit over the output. */
	public static long mixStafford13(long seed) {
		seed = (seed ^ seed >>> 30) * 0xbf58476d1ce4e5b9L;
		seed = (seed ^ seed >>> 27) * 0x94d049bb133111ebL;
		return seed ^ seed >>> 31;
	}
}
