// Stand-in for Minecraft (biome): a biome value; compared by identity, held through holders.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public final class Biome {
	/** The stand-in's biomes have no climate: no precipitation, no freezing, no snow. */
	public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
		return Precipitation.NONE;
	}

	public boolean shouldFreeze(LevelReader level, BlockPos pos) {
		return false;
	}

	public boolean shouldSnow(LevelReader level, BlockPos pos) {
		return false;
	}

	/** What falls in a biome. */
	public enum Precipitation {
		NONE,
		RAIN,
		SNOW
	}

	/** The stand-in's biomes carry no carvers and no features. */
	public BiomeGenerationSettings getGenerationSettings() {
		return BiomeGenerationSettings.EMPTY;
	}
}
