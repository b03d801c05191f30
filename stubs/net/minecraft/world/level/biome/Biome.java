// Stand-in for Minecraft (Biome): a biome; its climate and effects are inert here.
package net.minecraft.world.level.biome;

/** A biome, known by its registry key. */
public final class Biome {
}
