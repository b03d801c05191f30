/*
 * Checks when the sparse heightmap primer applies and that it fills heightmaps by reading only the
 * sections that hold blocks. A chunk 4096 blocks tall gets three blocks in sections far apart, is
 * primed for two heightmap types, and is then checked column by column against a cap on how many
 * blocks were inspected.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class SparseHeightmapPrimerTest {
    /**
     * One palette factory for every chunk in this test: the block state registry with air, and an
     * id map that holds a single plains biome.
     */
    static final PalettedContainerFactory CONTAINERS = containers();

    static PalettedContainerFactory containers() {
        Holder<Biome> plains = Holder.direct(new Biome());
        IdMapper<Holder<Biome>> biomes = new IdMapper<>();
        biomes.add(plains);
        return new PalettedContainerFactory(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomes, plains);
    }

    @Test
    void primesTallChunksFromTheFilledSectionsOnly() {
        var chunk = new CubeNoiseProtoChunk(new ChunkPos(0, 0), new LayerHeightAccessor(-1024, 4096), CONTAINERS, null);
        // Column (3, 5) gets stone at both 2000 and 100, so its height must come from the higher
        // block.
        chunk.setBlockState(new BlockPos(3, 2000, 5), Blocks.STONE.defaultBlockState(), 0);
        chunk.setBlockState(new BlockPos(3, 100, 5), Blocks.STONE.defaultBlockState(), 0);
        // Water in column (0, 0) is expected to count for both heightmap types asserted below.
        chunk.setBlockState(new BlockPos(0, 500, 0), Blocks.WATER.defaultBlockState(), 0);
        // The tall chunk qualifies, while a standard chunk (min Y -64, 384 tall) built the same
        // way does not.
        assertTrue(SparseHeightmapPrimer.shouldUse(chunk));
        assertFalse(SparseHeightmapPrimer.shouldUse(
                new CubeNoiseProtoChunk(new ChunkPos(0, 0), new LayerHeightAccessor(-64, 384), CONTAINERS, null)));

        int inspected = SparseHeightmapPrimer.prime(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING));

        // A section holds 16 × 256 = 4096 blocks, so three filled sections cap the count at 12288,
        // out of 256 sections in the 4096-tall chunk.
        assertTrue(inspected <= 3 * 16 * 256, "scanned " + inspected);
        assertEquals(2000, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, 3, 5));
        assertEquals(500, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0));
        assertEquals(500, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0));
        // A column with no blocks reports one below the minimum Y: -1024 - 1 = -1025.
        assertEquals(-1025, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 8));
    }
}
