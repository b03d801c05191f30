// Stand-in for Minecraft (server chunk cache): a server level's chunk source and its chunk map.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public class ServerChunkCache extends ChunkSource {
	public final ChunkMap chunkMap = new ChunkMap();

	/** The stand-in server loads no column chunks: cubic levels keep their blocks in cubes. */
	@Override
	public @Nullable LevelChunk getChunkNow(final int chunkX, final int chunkZ) {
		return null;
	}
}
