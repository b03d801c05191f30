// Stand-in for Minecraft (chunk holder): a loaded column's holder, its changes and the players watching it.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public abstract class ChunkHolder extends GenerationChunkHolder {
	/** The full chunk once it ticks, else null. */
	public abstract @Nullable LevelChunk getTickingChunk();

	/** Told when the holder's ticket level changes. */
	public interface LevelChangeListener {
	}

	/** The players watching a column. */
	public interface PlayerProvider {
		List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge);
	}
}
