// Stand-in for Minecraft (WorldOptions): a world's seed and generation switches.
package net.minecraft.world.level.levelgen;

/** The world seed and whether structures generate. */
public record WorldOptions(long seed, boolean generateStructures) {
}
