// Stand-in for Minecraft (NoiseSettings): the vertical band a noise generator covers.
package net.minecraft.world.level.levelgen;

/** Noise band lowest Y and height, in blocks. */
public record NoiseSettings(int minY, int height) {
}
