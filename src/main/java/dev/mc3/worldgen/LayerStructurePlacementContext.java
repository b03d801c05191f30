/*
 * Keeps the active LayerWorldGenLevel per thread, so static helpers called from structure code can
 * reach the current layer without it being passed in. push installs a level and returns a Scope
 * whose close restores the previous one. Scopes must be closed in reverse order, for example with
 * try-with-resources. Each query throws IllegalStateException when no level is active, and heights
 * and sea level are turned into external Y by adding the layer shift.
 */
package dev.mc3.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LayerStructurePlacementContext {
    private static final ThreadLocal<LayerWorldGenLevel> CURRENT = new ThreadLocal<>();

    private LayerStructurePlacementContext() {
    }

    static Scope push(LayerWorldGenLevel level) {
        // Only the previous value is captured, so nested pushes restore correctly only when closed
        // in reverse order; closing the outermost scope removes the thread-local entry.
        LayerWorldGenLevel previous = CURRENT.get();
        CURRENT.set(level);
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /** Heights reported to reused structure code are shifted into external Y. */
    public static int heightAt(Heightmap.Types type, int x, int z) {
        LayerWorldGenLevel level = CURRENT.get();
        if (level == null) {
            throw new IllegalStateException("No active layer structure placement");
        }
        // Example: a native height of 40 with shift 256 returns 296.
        return level.getHeight(type, x, z) + level.layer().shift();
    }

    /** The layer's external (public) lower build bound. */
    public static int minY() {
        LayerWorldGenLevel level = CURRENT.get();
        if (level == null) {
            throw new IllegalStateException("No active layer structure placement");
        }
        return level.layer().minY();
    }

    /** The layer's external height. */
    public static int height() {
        LayerWorldGenLevel level = CURRENT.get();
        if (level == null) {
            throw new IllegalStateException("No active layer structure placement");
        }
        return level.layer().generationHeight();
    }

    /** The level's sea level, translated to external Y. */
    public static int seaLevel() {
        LayerWorldGenLevel level = CURRENT.get();
        if (level == null) {
            throw new IllegalStateException("No active layer structure placement");
        }
        return translateSeaLevel(level.getSeaLevel(), level.layer().shift());
    }

    public static void markPosForPostProcessing(BlockPos worldPos) {
        LayerWorldGenLevel level = CURRENT.get();
        if (level == null) {
            throw new IllegalStateException("No active layer structure placement");
        }
        level.markWorldPosForPostProcessing(worldPos);
    }

    public static void syncWorldBlockState(BlockPos worldPos, BlockState state) {
        LayerWorldGenLevel level = CURRENT.get();
        if (level == null) {
            throw new IllegalStateException("No active layer structure placement");
        }
        level.syncWorldBlockState(worldPos, state);
    }

    /**
     * Package-level and stateless, so it can translate a sea level without an active level on the
     * thread.
     */
    static int translateSeaLevel(int nativeSeaLevel, int shift) {
        return nativeSeaLevel + shift;
    }

    @FunctionalInterface
    interface Scope extends AutoCloseable {
        /**
         * Redeclares close without a checked exception, so try-with-resources around a Scope needs
         * no catch.
         */
        @Override
        void close();
    }
}
