// Stand-in for Minecraft (biome generation settings): a biome's carvers and features.
package net.minecraft.world.level.biome;

public class BiomeGenerationSettings {
}
