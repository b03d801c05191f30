/*
 * Fills heightmaps for chunks more than 1024 blocks tall, which callers detect with shouldUse.
 * prime fetches an unprimed heightmap for each requested type. It then walks each of the 256
 * columns from the highest filled section down, testing every block against each type's opacity
 * predicate. Each heightmap is updated only at the first match in the column, and the scan of a
 * column stops once all types have matched. The returned count of inspected states measures the
 * work done.
 */
package dev.mc3.worldgen;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Primes a tall chunk's heightmaps by scanning only sections that contain blocks, from the highest filled section
 * downward, and stopping each column once every requested heightmap has found its first opaque block.
 */
public final class SparseHeightmapPrimer {

	/**
	 * shouldUse compares strictly, so a chunk exactly this tall does not qualify.
	 */
	private static final int TALL_CHUNK_HEIGHT = 1024;

	private SparseHeightmapPrimer() {
	}

	public static boolean shouldUse(ChunkAccess chunk) {
		return chunk.getHeight() > TALL_CHUNK_HEIGHT;
	}

	/** Returns the number of block states inspected. */
	public static int prime(ChunkAccess chunk, Set<Heightmap.Types> types) {
		// An empty set returns before any heightmap is fetched or created.
		if (types.isEmpty()) {
			return 0;
		}
		Heightmap.Types[] requestedTypes = types.toArray(Heightmap.Types[]::new);
		Heightmap[] heightmaps = new Heightmap[requestedTypes.length];
		for (int i = 0; i < requestedTypes.length; i++) {
			heightmaps[i] = chunk.getOrCreateHeightmapUnprimed(requestedTypes[i]);
		}

		LevelChunkSection[] sections = chunk.getSections();
		int topSection = chunk.getHighestFilledSectionIndex();
		int inspected = 0;
		boolean[] found = new boolean[requestedTypes.length];
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// The flags and remaining count are reset for each column, since one array is
				// reused across all columns.
				Arrays.fill(found, false);
				int remaining = requestedTypes.length;
				columnScan:
				for (int sectionIndex = topSection; sectionIndex >= 0; sectionIndex--) {
					LevelChunkSection section = sections[sectionIndex];
					// Air-only sections are skipped without reading states, so they add nothing to
					// the inspected count.
					if (section.hasOnlyAir()) {
						continue;
					}
					int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
					for (int localY = 15; localY >= 0; localY--) {
						BlockState state = section.getBlockState(x, localY, z);
						inspected++;
						// For example, section Y -4 with local Y 3 gives block Y -61.
						int blockY = SectionPos.sectionToBlockCoord(sectionY, localY);
						for (int i = 0; i < requestedTypes.length; i++) {
							// Because the scan runs top-down, the first match is the column's
							// highest opaque block for that type. A type that never matches leaves
							// its heightmap unprimed for that column.
							if (!found[i] && requestedTypes[i].isOpaque().test(state)) {
								heightmaps[i].update(x, blockY, z, state);
								found[i] = true;
								remaining--;
							}
						}
						if (remaining == 0) {
							// The labeled break leaves both the local-Y and section loops.
							break columnScan;
						}
					}
				}
			}
		}
		return inspected;
	}
}
