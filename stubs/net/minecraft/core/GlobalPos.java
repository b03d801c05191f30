// Stand-in for Minecraft (GlobalPos): a block position in a named dimension.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A dimension and a block position in it. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
}
