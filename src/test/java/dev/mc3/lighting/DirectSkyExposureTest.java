package dev.mc3.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.server.HostWorld;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectSkyExposureTest {
	/** A level 1024 blocks high whose only loaded column is (0, 0). */
	static final class ColumnLevel extends Level {
		/**
		 * The only column in the level. It lies at chunk (0, 0), covering blocks x and z 0..15.
		 */
		final LevelChunk column = new LevelChunk(this, new ChunkPos(0, 0));

		ColumnLevel(PalettedContainerFactory containers) {
			super(Level.OVERWORLD, Holder.direct(new DimensionType(true)), containers);
		}

		/** Sets a block of the column. */
		void set(int x, int y, int z) {
			// y & 15 gives the y within the section, for example 100 gives 4 and 400 gives 0. This
			// matches because the level starts at Y 0.
			column.getSection(column.getSectionIndex(y)).setBlockState(x, y & 15, z, Blocks.STONE.defaultBlockState(), false);
		}

		@Override
		public ChunkSource getChunkSource() {
			// Only chunk (0, 0) answers. Block x 40 lies in chunk 2, so it finds no column.
			return new ChunkSource() {
				@Override
				public LevelChunk getChunkNow(int chunkX, int chunkZ) {
					return chunkX == 0 && chunkZ == 0 ? column : null;
				}
			};
		}

		@Override
		public long getGameTime() {
			return 0;
		}

		@Override
		public int getMinY() {
			// With the height below, the level spans Y 0..1023.
			return 0;
		}

		@Override
		public int getHeight() {
			return 1024;
		}
	}

	@Test
	void directSkyAnswersComeFromTheCacheTheLoadedColumnHolds(@TempDir Path world) throws Exception {
		ColumnLevel level = new ColumnLevel(HostWorld.server(world).overworld().palettedContainerFactory());
		level.set(3, 100, 5);
		level.set(3, 400, 5);
		// The highest opaque block below y 200 is at 100, so the surface is the Y above it, 101.
		// -7 is the caller's fallback and is not used here.
		assertEquals(101, DirectSkyExposure.localSurfaceYForCubic(level, 3, 200, 5, -7));
		// The lowest opaque block above y 200 is at 400.
		assertEquals(400, DirectSkyExposure.localCoverYForCubic(level, 3, 200, 5));
		// Fully shadowed within 100 blocks of the cover, partly lit further down, open where nothing covers.
		assertEquals(0, DirectSkyExposure.skyBrightnessForCubic(level, new BlockPos(3, 350, 5)));
		int partial = DirectSkyExposure.skyBrightnessForCubic(level, new BlockPos(3, 200, 5));
		assertTrue(partial > 0 && partial < 15);
		// Column (4, 5) has no blocks, so it is open sky.
		assertEquals(15, DirectSkyExposure.skyBrightnessForCubic(level, new BlockPos(4, 200, 5)));
		// Cover more than 256 blocks up reads as open sky; no opaque block below: no surface.
		assertEquals(15, DirectSkyExposure.skyBrightnessForCubic(level, new BlockPos(3, 130, 5)));
		// The column is loaded, so the answer is MIN_VALUE, not the fallback.
		assertEquals(Integer.MIN_VALUE, DirectSkyExposure.localSurfaceYForCubic(level, 3, 99, 5, -7));
		// A column that is not loaded has no cache: the caller's fallback.
		assertEquals(-7, DirectSkyExposure.localSurfaceYForCubic(level, 40, 200, 5, -7));
	}
}
