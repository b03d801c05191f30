// Stand-in for Voxy (voxel ingest service): records the raw section ingests handed to it.
package me.cortex.voxy.common.world.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

public class VoxelIngestService {
	/** One raw ingest: a section at section coordinates with its light, either of which may be absent. */
	public record RawIngest(WorldIdentifier world, LevelChunkSection section, int x, int y, int z,
			@Nullable DataLayer blockLight, @Nullable DataLayer skyLight) {
	}

	private static final List<RawIngest> INGESTS = new CopyOnWriteArrayList<>();

	public static void rawIngest(final WorldIdentifier world, final LevelChunkSection section, final int x, final int y,
			final int z, final @Nullable DataLayer blockLight, final @Nullable DataLayer skyLight) {
		INGESTS.add(new RawIngest(world, section, x, y, z, blockLight, skyLight));
	}

	/** The ingests made so far, oldest first. */
	public static List<RawIngest> ingests() {
		return INGESTS;
	}
}
