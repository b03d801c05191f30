/*
 * A proto chunk built with empty upgrade data and a layer height accessor, used as the chunk that
 * cube carving writes into. Its one change from ProtoChunk is that it drops post-processing marks
 * outside its build height.
 */
package dev.mc3.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.jspecify.annotations.Nullable;

final class CubeCarvingProtoChunk extends ProtoChunk implements CubeTerrainScratch {
    CubeCarvingProtoChunk(
            final ChunkPos position,
            final LayerHeightAccessor accessor,
            final PalettedContainerFactory factory,
            final @Nullable BlendingData blendingData) {
        super(position, UpgradeData.EMPTY, accessor, factory, blendingData);
    }

    @Override
    public void markPosForPostProcessing(final BlockPos pos) {
        // Marks whose Y lies outside this chunk's build height are dropped here instead of being
        // passed on to ProtoChunk.
        if (!this.isOutsideBuildHeight(pos.getY())) {
            super.markPosForPostProcessing(pos);
        }
    }

}
