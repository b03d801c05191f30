// Stand-in for Minecraft (NoiseRouter): the density functions of noise settings; inert here.
package net.minecraft.world.level.levelgen;

/** Density functions of a noise generator. */
public final class NoiseRouter {
}
