// Stand-in for Minecraft (ConfiguredFeature): a feature with its configuration; places nothing here.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A configured feature; the stand-in's features place nothing. */
public record ConfiguredFeature<FC, F>(F feature, FC config) {
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		// Always false here; Minecraft's places the feature.
		return false;
	}
}
