// Stand-in for Minecraft (LightChunkGetter): where the light engine finds chunks and their level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** Chunk access for the light engine. */
public interface LightChunkGetter {
	BlockGetter getLevel();
}
