/*
 * Turns one section of a loaded column chunk into a generated cube marked FULL. It first checks
 * the thread and the section bounds, then copies the section's blocks, or rebuilds them when the
 * section is a windowed placeholder. It captures sky and block light for that section and gathers
 * block entities, scheduled block and fluid ticks and post-processing marks for local Y 0..15. It
 * then builds the record and retires the column's copies of the extracted block entities.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Slices one section of a stock {@link LevelChunk} into a FULL cube. */
public final class ColumnCubeSlicer {

    private ColumnCubeSlicer() {
    }

    public static LayeredChunkGenerator.GeneratedFullCube slice(
            ServerLevel level, LevelChunk chunk, CubePos cube, int primaryLayerIndex) {
        // The live chunk, light engine and tick data are read directly, so the call is refused off
        // the server thread before anything is touched.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("FULL column slicing must run on the Minecraft server thread");
        }
        // Checking the bounds first keeps sectionIndex within the chunk's section array for the
        // lookup below.
        requireConfiguredSectionWithinBounds(cube, chunk.getMinSectionY(), chunk.getMaxSectionY());
        int sectionY = cube.y();
        int sectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
        // cube.y() is used directly as the section Y, so each cube maps onto exactly one section
        // of this column.
        LevelChunkSection section = chunk.getSection(sectionIndex);
        // Windowed placeholders hold no content of their own, so theirs is rebuilt from the cube store.
        LevelChunkSection sectionCopy = CanonicalChunkSections.isWindowedPlaceholder(section)
                ? WindowedColumnSections.rehydrateForSlice(level, cube) : section.copy();

        SectionPos sectionPos = SectionPos.of(chunk.getPos(), sectionY);
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        // Both light layers are read by the same SectionPos as the blocks, then converted through
        // CompactLightLayer into legacy byte arrays for the record.
        byte[] skyLight = CompactLightLayer.from(
                lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(sectionPos))
                .toLegacyBytes();
        byte[] blockLight = CompactLightLayer.from(
                lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(sectionPos))
                .toLegacyBytes();

        // The full 0..15 range takes every block of the section; narrowing it would drop entities,
        // ticks and post-processing marks at the section's edges.
        int minLocalY = 0;
        int maxLocalY = 15;
        long currentTick = level.getGameTime();
        // The same currentTick packs the ticks and is handed to compatibilityTicks, so delays stay
        // measured against one game time.
        ChunkAccess.PackedTicks packedTicks = chunk.getTicksForSerialization(currentTick);
        List<StoredBlockEntity> blockEntities = CubeTracker.compatibilityBlockEntities(
                level, chunk, cube, minLocalY, maxLocalY);
        List<StoredTick> blockTicks = CubeTracker.compatibilityTicks(
                packedTicks.blocks(), cube, minLocalY, maxLocalY, currentTick, BuiltInRegistries.BLOCK::getKey);
        List<StoredTick> fluidTicks = CubeTracker.compatibilityTicks(
                packedTicks.fluids(), cube, minLocalY, maxLocalY, currentTick, BuiltInRegistries.FLUID::getKey);
        // A fresh ShortArrayList gives the cube its own list rather than sharing the collection
        // returned by compatibilityPostProcessing.
        ShortList postProcessing = new ShortArrayList(
                CubeTracker.compatibilityPostProcessing(chunk, sectionY, minLocalY, maxLocalY));

        // The record is built before retirement and is stamped FULL whatever the chunk's own
        // status is.
        LayeredChunkGenerator.GeneratedFullCube generated = new LayeredChunkGenerator.GeneratedFullCube(
                cube, primaryLayerIndex, sectionCopy, postProcessing,
                skyLight, blockLight, blockEntities, blockTicks, fluidTicks,
                ChunkStatus.FULL);
        // Retire the column's copies of the block entities extracted into the cube.
        CubeTracker.retireCompatibilityBlockEntities(chunk, cube, blockEntities);
        return generated;
    }

    /**
     * Both bounds are inclusive: with sections -4..19, Y -4 and 19 pass and Y 20 throws. A null
     * cube throws NullPointerException before the range test.
     */
    static void requireConfiguredSectionWithinBounds(CubePos cube, int minSectionY, int maxSectionY) {
        Objects.requireNonNull(cube, "cube");
        if (cube.y() < minSectionY || cube.y() > maxSectionY) {
            throw new IllegalStateException("Configured FULL cube " + cube + " at section Y " + cube.y()
                    + " lies outside finite compatibility column sections " + minSectionY + ".." + maxSectionY);
        }
    }
}
