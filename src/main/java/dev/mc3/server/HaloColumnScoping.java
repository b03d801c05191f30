package dev.mc3.server;

import dev.mc3.Mc3Config;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;

/**
 * Scopes the generation of halo columns (columns generated only as neighbours of full columns) to the
 * primary layer band. Each column decides once, through a latch kept on the chunk, whether it passes
 * through the whole stack or runs the primary layer only.
 */
public final class HaloColumnScoping {
	/** Latch value of a column that has not decided yet. */
	public static final int UNDECIDED = 0;
	/** Latch value of a column that generates every layer. */
	public static final int PASS_THROUGH = 1;
	/** Latch value of a halo column that generates the primary layer only. */
	public static final int PRIMARY_ONLY = 2;

	private HaloColumnScoping() {
	}

	/** The halo scope latch stored on each chunk instance. */
	public interface Access {
		int mc3$getHaloScopeLatch();

		void mc3$setHaloScopeLatch(int latch);
	}

	/** The latch holder of a chunk; a proto-chunk wrapper shares the latch of the column it wraps. */
	public static Access access(ChunkAccess chunk) {
		return (Access) (chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk);
	}

	/**
	 * Decides a column's latch: before the server is ready (spawn preparation), and for columns
	 * ticketed at least as full chunks, every layer passes through; a column ticketed only as a
	 * generation neighbour runs the primary layer only.
	 */
	public static int decideLatch(boolean serverReady, int ticketLevel) {
		if (!serverReady || ticketLevel <= ChunkLevel.byStatus(FullChunkStatus.FULL)) {
			return PASS_THROUGH;
		}
		return PRIMARY_ONLY;
	}

	public static boolean isEnabled(Mc3Config config) {
		return config.haloColumnsPrimaryBandOnly;
	}
}
