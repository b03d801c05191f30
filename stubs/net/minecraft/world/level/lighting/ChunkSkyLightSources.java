// Stand-in for Minecraft (sky light sources): a column's lowest sky-lit Y per X/Z.
package net.minecraft.world.level.lighting;

public class ChunkSkyLightSources {
}
