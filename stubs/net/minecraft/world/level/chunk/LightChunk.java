// Stand-in for Minecraft (LightChunk): a chunk as the light engine sees it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** A chunk the light engine reads. */
public interface LightChunk extends BlockGetter {
}
