// Stand-in for Minecraft (RandomSource): a seedable random source.
package net.minecraft.util;

/** Seedable random numbers. */
public interface RandomSource {
	void setSeed(long seed);
}
