// Stand-in for Minecraft (chunk level): ticket levels of chunk statuses; lower is more loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkLevel {
	/** The ticket level at which a chunk is full. */
	private static final int FULL_CHUNK_LEVEL = 33;

	private ChunkLevel() {}

	public static int byStatus(final FullChunkStatus status) {
		return switch (status) {
			case FULL -> FULL_CHUNK_LEVEL;
			case ENTITY_TICKING -> FULL_CHUNK_LEVEL - 2;
		};
	}

	/** Full chunks sit at the full level; a chunk still generating one level further out. */
	public static int byStatus(final ChunkStatus status) {
		return status.isOrAfter(ChunkStatus.FULL) ? FULL_CHUNK_LEVEL : FULL_CHUNK_LEVEL + 1;
	}
}
