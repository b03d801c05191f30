// Stand-in for Minecraft (BitRandomSource): a random source drawing a number of bits at a time.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Random numbers built from {@link #next}. */
public interface BitRandomSource extends RandomSource {
	int next(int bits);
}
