// Stand-in for Minecraft (biome resolver): picks the biome at quart coordinates when a section's biomes are filled.
package net.minecraft.world.level.biome;

public interface BiomeResolver {
}
