/*
 * Exercises the generation region over a window of cube sections. Writes inside the window land in
 * the section and raise the WORLD_SURFACE height, and writes too far out horizontally fail and are
 * kept as swallowed writes. Reads reach further than writes but throw past chunk 8.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class CubeWorldGenRegionTest {
    /**
     * Returns an empty Optional for every registry key.
     */
    static final RegistryAccess NO_REGISTRIES = new RegistryAccess() {
        @Override
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
            return Optional.empty();
        }
    };

    @Test
    void writesLandInTheWindowAndAreSwallowedBeyondIt() {
        var region = new CubeWorldGenRegion(new ChunkPos(0, 0), 0, 0, -1, 1,
                (x, z, cubeY) -> new LevelChunkSection(SparseHeightmapPrimerTest.CONTAINERS),
                42L, NO_REGISTRIES, SparseHeightmapPrimerTest.CONTAINERS, 63, RandomSource.create(0L), null);
        var stone = Blocks.STONE.defaultBlockState();

        assertTrue(region.setBlock(new BlockPos(5, 3, 5), stone, 0));
        assertSame(stone, region.section(0).getBlockState(5, 3, 5));
        // The surface height is one above the top block: stone at y 3 gives 4.
        assertEquals(4, region.getHeight(Heightmap.Types.WORLD_SURFACE, 5, 5));

        BlockPos outsideWindow = new BlockPos(48, 3, 0);
        assertFalse(region.setBlock(outsideWindow, stone, 0));
        assertEquals(List.of(new CubeWorldGenRegion.SwallowedWrite(outsideWindow, stone)), region.swallowedWrites());
        // A write at y 32 also fails but, unlike the x 48 miss, is not added to the swallowed
        // list.
        assertFalse(region.setBlock(new BlockPos(5, 32, 5), stone, 0));
        assertEquals(1, region.swallowedWrites().size());

        // Block x 130 is in chunk 8 (130 >> 4), which is still readable and empty, while asking
        // for chunk 9 throws.
        assertTrue(region.hasChunk(8, 0));
        assertSame(Blocks.AIR.defaultBlockState(), region.getBlockState(new BlockPos(130, 3, 0)));
        assertThrows(IllegalStateException.class, () -> region.getChunk(9, 0));
    }
}
