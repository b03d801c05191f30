/*
 * Adapts a noise-based chunk generator to one layer's vertical window for structure placement. It
 * answers height, column, sea-level and debug queries from the delegate, shifted by layer.shift().
 * Carving, surface building, mob spawning and noise filling all throw
 * UnsupportedOperationException. Height and column queries ignore the accessor and random state
 * passed in and use the native accessor and random state stored at construction. The delegate is
 * thus evaluated in its own coordinates before the result is translated.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

final class LayerStructureGenerator extends ChunkGenerator {
    private final Layer layer;
    private final NoiseBasedChunkGenerator delegate;
    private final LayerHeightAccessor nativeAccessor;
    private final RandomState randomState;

    /**
     * The biome source goes to the superclass; the delegate, native accessor and random state are
     * used together for each height and column lookup.
     */
    LayerStructureGenerator(
            BiomeSource worldBiomeSource,
            Layer layer,
            NoiseBasedChunkGenerator delegate,
            LayerHeightAccessor nativeAccessor,
            RandomState randomState
    ) {
        super(worldBiomeSource);
        this.layer = layer;
        this.delegate = delegate;
        this.nativeAccessor = nativeAccessor;
        this.randomState = randomState;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return LayeredChunkGenerator.CODEC;
    }

    /**
     * This and the next three overrides throw, so any caller that routes chunk building through
     * this generator fails at once instead of producing a chunk.
     */
    @Override
    public void applyCarvers(
            WorldGenRegion region,
            long seed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        throw new UnsupportedOperationException(
                "LayerStructureGenerator is placement-only"
        );
    }

    @Override
    public void buildSurface(
            WorldGenRegion level,
            StructureManager structureManager,
            RandomState randomState,
            ChunkAccess protoChunk
    ) {
        throw new UnsupportedOperationException(
                "LayerStructureGenerator is placement-only"
        );
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
        throw new UnsupportedOperationException(
                "LayerStructureGenerator is placement-only"
        );
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess centerChunk
    ) {
        throw new UnsupportedOperationException(
                "LayerStructureGenerator is placement-only"
        );
    }

    @Override
    public int getGenDepth() {
        return layer.generationHeight();
    }

    @Override
    public int getSeaLevel() {
        // Example: a delegate sea level of 63 with shift 100 is reported as 163.
        return delegate.getSeaLevel() + layer.shift();
    }

    @Override
    public int getMinY() {
        return layer.minY();
    }

    @Override
    public int getBaseHeight(
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor ignoredHeightAccessor,
            RandomState ignoredRandomState
    ) {
        // Example: a native surface height of 70 with shift -64 is reported as 6.
        return delegate.getBaseHeight(
                x,
                z,
                type,
                nativeAccessor,
                randomState
        ) + layer.shift();
    }

    @Override
    public NoiseColumn getBaseColumn(
            int x,
            int z,
            LevelHeightAccessor ignoredHeightAccessor,
            RandomState ignoredRandomState
    ) {
        // Reads the full native column, then copies generationHeight blocks starting at
        // layer.generationMinY() into a new column based at layer.minY(). External Y minY + i
        // therefore holds native block generationMinY + i.
        NoiseColumn nativeColumn = delegate.getBaseColumn(
                x,
                z,
                nativeAccessor,
                randomState
        );
        BlockState[] states = new BlockState[layer.generationHeight()];
        for (int i = 0; i < states.length; i++) {
            states[i] = nativeColumn.getBlock(layer.generationMinY() + i);
        }
        return new NoiseColumn(layer.minY(), states);
    }

    @Override
    public void addDebugScreenInfo(
            List<String> result,
            RandomState ignoredRandomState,
            BlockPos feetPos
    ) {
        // Subtracts the shift from the player's Y before delegating, the inverse of the shift
        // added to heights, so the delegate reports on the matching native position.
        delegate.addDebugScreenInfo(
                result,
                randomState,
                feetPos.offset(0, -layer.shift(), 0)
        );
    }
}
