// Stand-in for Minecraft (generation chunk holder): a column's holder through generation.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

public abstract class GenerationChunkHolder {
	public abstract int getTicketLevel();

	/** The chunk once it has reached {@code status}, else null. */
	public abstract @Nullable ChunkAccess getChunkIfPresent(ChunkStatus status);
}
