// Stand-in for Minecraft (biome resolver): picks the biome at quart coordinates when a section's biomes are filled.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at a quart position. */
@FunctionalInterface
public interface BiomeResolver {
	Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
