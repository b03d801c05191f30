// Stand-in for Minecraft (ColorResolver): a biome's tint of a kind (grass, foliage, water).
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
	int getColor(Biome biome, double x, double z);
}
