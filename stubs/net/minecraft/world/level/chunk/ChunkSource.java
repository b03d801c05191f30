// Stand-in for Minecraft (chunk source): the loaded chunks of a level.
package net.minecraft.world.level.chunk;

import org.jspecify.annotations.Nullable;

public abstract class ChunkSource {
	/** The loaded full chunk at these chunk coordinates, without loading one. */
	public abstract @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ);
}
