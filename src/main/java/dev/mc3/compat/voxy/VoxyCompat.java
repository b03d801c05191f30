/*
 * Forwards client-side cube events to Voxy's voxel ingest service, writing a cube's block section
 * and light layers under the level's Voxy world identifier. Applied, light and changed events all
 * go through ingest, which skips the call when the level yields no identifier, the cube Y is
 * outside the signed byte range, or the light policy rejects the layers at hand. removeStale makes
 * the same identifier and Y checks but writes an empty section with no light, while forgetting a
 * cube writes nothing.
 */
package dev.mc3.compat.voxy;

import dev.mc3.api.cube.CubePos;

import me.cortex.voxy.common.world.service.VoxelIngestService;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jspecify.annotations.Nullable;

/**
 * Emits Voxy ingest calls for cubic terrain.
 */
public final class VoxyCompat {
    private VoxyCompat() {
    }

    public static void onCubeApplied(
        final ClientLevel level,
        final CubePos cube,
        final LevelChunkSection section,
        final @Nullable DataLayer skyLight,
        final @Nullable DataLayer blockLight
    ) {
        ingest(level, cube, section, skyLight, blockLight);
    }

    /** Forgetting a cube needs no action. */
    public static void onCubeForgot(final ClientLevel level, final CubePos cube) {
    }

    public static void onCubeLight(
        final ClientLevel level,
        final CubePos cube,
        final LevelChunkSection section,
        final @Nullable DataLayer skyLight,
        final @Nullable DataLayer blockLight
    ) {
        ingest(level, cube, section, skyLight, blockLight);
    }

    public static void onCubeChanged(
        final ClientLevel level,
        final CubePos cube,
        final LevelChunkSection section,
        final @Nullable DataLayer skyLight,
        final @Nullable DataLayer blockLight,
        final boolean becameNonEmpty
    ) {
        ingest(level, cube, section, skyLight, blockLight);
    }

    private static void ingest(
        final ClientLevel level,
        final CubePos cube,
        final LevelChunkSection section,
        final @Nullable DataLayer skyLight,
        final @Nullable DataLayer blockLight
    ) {
        final var identifier = WorldIdentifier.of(level);
        if (identifier == null) {
            return;
        }
        // The cube Y is handed to Voxy as the section Y, which is limited to -128..127, so a cube
        // at Y 200 is dropped here.
        if (!VoxySectionYBounds.isSectionYInRange(cube.y())) {
            return;
        }
        // The policy sees whether the dimension has sky light and which of the two layers are
        // present, and the event is dropped when it returns false.
        if (!VoxyLightPolicy.shouldIngest(
            level.dimensionType().hasSkyLight(),
            skyLight != null,
            blockLight != null
        )) {
            return;
        }
        // Block light comes before sky light in this argument order, and each layer is copied so
        // the service holds its own DataLayer rather than the caller's.
        VoxelIngestService.rawIngest(
            identifier,
            section,
            cube.x(),
            cube.y(),
            cube.z(),
            copyOrNull(blockLight),
            copyOrNull(skyLight)
        );
    }

    /**
     * Overwrites the cube in Voxy with an empty section and no light data.
     */
    public static void removeStale(final ClientLevel level, final CubePos cube) {
        final var identifier = WorldIdentifier.of(level);
        if (identifier == null) {
            return;
        }
        if (!VoxySectionYBounds.isSectionYInRange(cube.y())) {
            return;
        }

        // A freshly constructed section from the level's own factory supplies the empty block
        // data, so the cube's earlier contents in Voxy are overwritten.
        final var empty = emptyInvalidationSection(level.palettedContainerFactory());
        VoxelIngestService.rawIngest(identifier, empty, cube.x(), cube.y(), cube.z(), null, null);
    }

    private static @Nullable DataLayer copyOrNull(final @Nullable DataLayer light) {
        return light == null ? null : light.copy();
    }

    private static LevelChunkSection emptyInvalidationSection(final PalettedContainerFactory factory) {
        return new LevelChunkSection(factory);
    }
}
