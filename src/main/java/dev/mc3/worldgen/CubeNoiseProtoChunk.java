/*
 * Wraps a ProtoChunk so noise-stage terrain can be written into a chunk whose vertical bounds come
 * from a LayerHeightAccessor, and exposes it to generation code through the CubeTerrainScratch
 * interface.
 */
package dev.mc3.worldgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

/** Proto chunk used as noise-stage terrain scratch. */
final class CubeNoiseProtoChunk extends ProtoChunk implements CubeTerrainScratch {

    CubeNoiseProtoChunk(
            ChunkPos pos,
            LayerHeightAccessor heightAccessor,
            PalettedContainerFactory containerFactory,
            @Nullable BlendingData blendingData) {
        // Passes UpgradeData.EMPTY so no upgrade data is attached to the scratch chunk; the
        // blending data may be null.
        super(pos, UpgradeData.EMPTY, heightAccessor, containerFactory, blendingData);
    }
}
