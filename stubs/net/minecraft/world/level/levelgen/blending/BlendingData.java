// Stand-in for Minecraft (BlendingData): old-chunk blending data; inert here.
package net.minecraft.world.level.levelgen.blending;

/** Data for blending with chunks of an older generator. */
public class BlendingData {
}
