// Stand-in for Minecraft (HeightProvider): a Y drawn for a generation context.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Draws a Y. */
public interface HeightProvider {
	int sample(RandomSource random, WorldGenerationContext context);
}
