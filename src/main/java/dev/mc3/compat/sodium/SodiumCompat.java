/*
 * Mirrors a cubic level's client cube events into Sodium's renderer. Cube forget, apply and change
 * events, and renderer reloads, become section remove, add and rebuild calls on the
 * RenderSectionManager, which is reached through an accessor mixin. Those four hooks stop early
 * unless the level is cubic and a manager can be found. Separately, captureDirectSky visits each
 * chunk column that overlaps a bounding box and fills one byte per block from that chunk's
 * exposure cache. DirectSkySnapshot then looks those bytes up by block position.
 */
package dev.mc3.compat.sodium;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;
import dev.mc3.compat.sodium.mixin.SodiumWorldRendererAccessor;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.lighting.DirectSkyExposureCache;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * Sodium glue: section lifecycle hooks for cubic levels, plus the direct-sky
 * exposure snapshot bridge that feeds Sodium's block-mesh worker threads. All
 * lifecycle hooks no-op in non-cubic levels. Per-list Y origin transport
 * ({@link DeferredTaskListAccess}) lives in the
 * {@link dev.mc3.compat.sodium.mixin.DeferredTaskListMixin} /
 * {@link dev.mc3.compat.sodium.mixin.TaskCollectingTreeMixin} pair.
 */
public final class SodiumCompat {
    private SodiumCompat() {
    }

    // drops the cube's section from Sodium's render set.
    public static void onCubeForgot(final ClientLevel level, final CubePos cubePosition) {
        // Non-cubic levels return here, before any Sodium state is looked up.
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        final RenderSectionManager sectionManager = renderSectionManager();
        // The manager is null when Sodium has no renderer instance or the renderer is not an
        // accessor; the event is then dropped, not queued.
        if (sectionManager != null) {
            sectionManager.onSectionRemoved(cubePosition.x(), cubePosition.y(), cubePosition.z());
        }
    }

    // adds the cube's section to Sodium's render set.
    public static void onCubeApplied(final ClientLevel level, final CubePos position, final LevelChunkSection section,
                                     final @Nullable DataLayer skyLayer, final @Nullable DataLayer blockLayer) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        final RenderSectionManager sectionManager = renderSectionManager();
        if (sectionManager != null) {
            // Cube x, y and z are passed to Sodium unchanged as section coordinates, so each cube
            // maps to one Sodium section.
            sectionManager.onSectionAdded(position.x(), position.y(), position.z());
        }
    }

    // intentionally a no-op.
    public static void onCubeLight(final ClientLevel level, final CubePos position, final LevelChunkSection section,
                                   final @Nullable DataLayer skyLayer, final @Nullable DataLayer blockLayer) {
    }

    // re-adds the section when it gained content; otherwise schedules an important rebuild.
    public static void onCubeChanged(final ClientLevel level, final CubePos position, final LevelChunkSection section,
                                     final @Nullable DataLayer skyLayer, final @Nullable DataLayer blockLayer,
                                     final boolean becameNonEmpty) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        final RenderSectionManager sectionManager = renderSectionManager();
        if (sectionManager == null) {
            return;
        }
        // Emptiness is read from the section as it is now, not inferred from the becameNonEmpty
        // flag.
        final boolean nowEmpty = section.hasOnlyAir();
        // Only becameNonEmpty=true with a section that still holds a non-air block takes the
        // remove/add path; becameNonEmpty=true on an all-air section, or any change with
        // becameNonEmpty=false, falls to the rebuild.
        if (requiresLifecyclePromotion(becameNonEmpty, nowEmpty)) {
            sectionManager.onSectionRemoved(position.x(), position.y(), position.z());
            sectionManager.onSectionAdded(position.x(), position.y(), position.z());
        } else {
            sectionManager.scheduleRebuild(position.x(), position.y(), position.z(), true);
        }
    }

    // called after Sodium reloads its renderer: replays every mirrored cube section into the new manager.
    public static void onRendererReload(final ClientLevel level, final SodiumWorldRenderer renderer) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        // Takes the manager from the renderer that was passed in, not the global instance, so the
        // replay targets the renderer whose reload just returned.
        final RenderSectionManager sectionManager = renderSectionManager(renderer);
        if (sectionManager != null) {
            // Calls onSectionAdded once for each cube ClientCubeCache mirrors for this level; this
            // code does no emptiness check of its own.
            ClientCubeCache.forEachMirroredSection(level, cubePosition ->
                    sectionManager.onSectionAdded(cubePosition.x(), cubePosition.y(), cubePosition.z()));
        }
    }

    private static boolean requiresLifecyclePromotion(final boolean becameNonEmpty, final boolean isEmpty) {
        return becameNonEmpty && !isEmpty;
    }

    private static @Nullable RenderSectionManager renderSectionManager() {
        // instanceNullable yields null while Sodium has no world renderer, and this method then
        // returns null too.
        final SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
        return renderer == null ? null : renderSectionManager(renderer);
    }

    private static @Nullable RenderSectionManager renderSectionManager(final SodiumWorldRenderer renderer) {
        if (renderer instanceof SodiumWorldRendererAccessor accessor) {
            return accessor.mc3$getRenderSectionManager();
        }
        return null;
    }

    /**
     * Captures the direct-sky exposure brightness of every block in one render volume.
     */
    public static DirectSkySnapshot captureDirectSky(final ClientLevel level, final BoundingBox volume) {
        // The origin is the box's minimum corner and the spans are inclusive, so a box from x=0 to
        // x=15 has sizeX 16.
        final int originX = volume.minX();
        final int originY = volume.minY();
        final int originZ = volume.minZ();
        final int sizeX = volume.getXSpan();
        final int sizeY = volume.getYSpan();
        final int sizeZ = volume.getZSpan();
        final byte[] brightness = new byte[sizeX * sizeY * sizeZ];
        // The shift by 4 floors negative coordinates too, e.g. minX=-3 and maxX=20 visit chunk
        // columns -1, 0 and 1.
        for (int chunkX = originX >> 4; chunkX <= volume.maxX() >> 4; chunkX++) {
            for (int chunkZ = originZ >> 4; chunkZ <= volume.maxZ() >> 4; chunkZ++) {
                final LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                // getChunkNow returns null for an unloaded chunk, so the instanceof test fails and
                // cache stays null.
                final DirectSkyExposureCache cache =
                        chunk instanceof DirectSkyExposureCache.Holder holder
                                ? holder.mc3$directSkyExposureCache() : null;
                // Clips the box to this chunk's 16 columns; with minX=-3, chunk -1 covers x from
                // -3 to -1, and chunk 0 covers x from 0 to 15.
                final int fromX = Math.max(originX, chunkX << 4);
                final int toX = Math.min(volume.maxX(), (chunkX << 4) + 15);
                final int fromZ = Math.max(originZ, chunkZ << 4);
                final int toZ = Math.min(volume.maxZ(), (chunkZ << 4) + 15);
                for (int x = fromX; x <= toX; x++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        // The Z and X part of the index is computed once per column and reused for
                        // every Y.
                        final int columnBase = (z - originZ) * sizeX + (x - originX);
                        // Every Y in the volume is filled for each column because one cache serves
                        // the whole chunk column; x & 15 gives the local coordinate even for
                        // negative x, e.g. -3 gives 13.
                        for (int y = originY; y < originY + sizeY; y++) {
                            // a missing chunk or exposure cache reads as clear sky
                            final int value = cache == null ? DirectSkySnapshot.FULL_SKY
                                    : DirectSkySnapshot.brightnessForCover(
                                            cache.nearestOpaqueAtOrAbove(x & 15, y, z & 15), y);
                            // This layout matches the one brightness() reads back, and each value
                            // lies in 0..15, so the byte cast loses nothing.
                            brightness[(y - originY) * sizeZ * sizeX + columnBase] = (byte) value;
                        }
                    }
                }
            }
        }
        // The array is handed over without a copy, and this method does not touch it afterward.
        return new DirectSkySnapshot(originX, originY, originZ, sizeX, sizeY, sizeZ, brightness);
    }

    /** Mixin-added slot carrying a block-mesh context's direct-sky snapshot. */
    public interface DirectSkyContext {
        @Nullable DirectSkySnapshot mc3$directSky();

        void mc3$setDirectSky(@Nullable DirectSkySnapshot snapshot);
    }

    /**
     * Immutable per-volume direct-sky brightness snapshot, indexed Y-major, then Z, then X.
     */
    public static final class DirectSkySnapshot {
        /**
         * The highest brightness; brightnessForCover never returns more than this.
         */
        private static final int FULL_SKY = 15;

        private final int minX;
        private final int minY;
        private final int minZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        /**
         * Kept by reference from the constructor; its length must be at least sizeX*sizeY*sizeZ,
         * or in-range lookups index past its end.
         */
        private final byte[] brightness;

        public DirectSkySnapshot(final int minX, final int minY, final int minZ,
                                 final int sizeX, final int sizeY, final int sizeZ, final byte[] brightness) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.brightness = brightness;
        }

        /** Returns the captured brightness at {@code pos}, or {@code -1} outside the volume. */
        public int brightness(final BlockPos pos) {
            final int x = pos.getX() - this.minX;
            final int y = pos.getY() - this.minY;
            final int z = pos.getZ() - this.minZ;
            // Positions outside the captured box return -1 instead of a brightness, so callers can
            // tell a missed volume from a dark block.
            if (x < 0 || y < 0 || z < 0 || x >= this.sizeX || y >= this.sizeY || z >= this.sizeZ) {
                return -1;
            }
            // With sizes 16 by 16 by 16 and relative position (2, 1, 3), the index is
            // (1*16+3)*16+2 = 306.
            return this.brightness[(y * this.sizeZ + z) * this.sizeX + x];
        }

        /** Direct-sky exposure brightness at {@code blockY} under {@code coverY} ({@code MAX_VALUE} = clear sky). */
        public static int brightnessForCover(final int coverY, final int blockY) {
            // Integer.MAX_VALUE means nothing opaque lies above, so the block gets full brightness
            // without a depth lookup.
            if (coverY == Integer.MAX_VALUE) {
                return FULL_SKY;
            }
            // The depth is blocks of cover above the block; cover at y=70 over a block at y=64
            // gives depth 6, and cover at or below the block gives 0.
            final float factor = DirectSkyExposure.factorForDepth(Math.max(0, coverY - blockY));
            // Scales 15 by the factor and rounds, then clamps to 0..15 even if the factor falls
            // outside 0..1.
            return Mth.clamp(Math.round(FULL_SKY * factor), 0, FULL_SKY);
        }
    }
}
