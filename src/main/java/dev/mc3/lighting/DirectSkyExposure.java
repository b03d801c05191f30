package dev.mc3.lighting;

import dev.mc3.api.Cubic;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared queries for vertical sky exposure derived from {@link DirectSkyExposureCache}.
 *
 * <p>The result of a query is direct-sky visibility, not a light level.</p>
 */
public final class DirectSkyExposure {
    public static final int FULL_SHADOW_DEPTH = 100;
    public static final int FULL_RECOVERY_DEPTH = 256;

    private DirectSkyExposure() {
    }

    public static float factor(final Level level, final BlockPos pos) {
        // Levels that are not cubic always count as fully exposed.
        return Cubic.isCubic(level) ? factorForCubic(level, pos) : 1.0F;
    }

    public static float factorForCubic(final Level level, final BlockPos pos) {
        final var cache = cache(level, pos.getX(), pos.getZ());
        // Treat a missing cache as fully exposed.
        if (cache == null) {
            return 1.0F;
        }
        // The & 15 mask picks the column inside the 16-wide chunk and also holds for negative
        // coordinates.
        final var coverY = cache.nearestOpaqueAtOrAbove(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
        if (coverY == Integer.MAX_VALUE) {
            return 1.0F;
        }
        // Cover at the sample's own Y gives depth 0, which is fully shadowed.
        return factorForDepth(Math.max(0, coverY - pos.getY()));
    }

    /**
     * @param depth block distance to nearest opaque cover at or above the sample
     * @return vertical direct-sky visibility, smoothly rising from 0 to 1 between the shadow and recovery depths
     */
    public static float factorForDepth(final int depth) {
        if (depth <= FULL_SHADOW_DEPTH) {
            return 0.0F;
        }
        if (depth >= FULL_RECOVERY_DEPTH) {
            return 1.0F;
        }
        // Smoothstep between the two depths; depth 178 gives progress 78/156 = 0.5 and visibility
        // 0.5, while depth 100 or less stays fully shadowed.
        final var progress = (depth - FULL_SHADOW_DEPTH) / (float) (FULL_RECOVERY_DEPTH - FULL_SHADOW_DEPTH);
        return progress * progress * (3.0F - 2.0F * progress);
    }

    public static int skyBrightnessForCubic(final Level level, final BlockPos pos) {
        // Factor 0.5 gives 7.5, which rounds to 8.
        return Mth.clamp(Math.round(15.0F * factorForCubic(level, pos)), 0, 15);
    }

    /**
     * Returns the Y just above the nearest opaque block at or below {@code referenceY} in the column,
     * {@link Integer#MIN_VALUE} if there is none, or {@code fallbackY} when no cache is available.
     */
    public static int localSurfaceYForCubic(final Level level, final int blockX, final int referenceY, final int blockZ, final int fallbackY) {
        final var cache = cache(level, blockX, blockZ);
        if (cache == null) {
            return fallbackY;
        }
        final var terrainY = cache.nearestOpaqueAtOrBelow(blockX & 15, referenceY, blockZ & 15);
        return terrainY == Integer.MIN_VALUE ? Integer.MIN_VALUE : terrainY + 1;
    }

    /**
     * Returns the Y of the nearest opaque block at or above {@code blockY} in the column, or
     * {@link Integer#MAX_VALUE} if there is none or no cache is available.
     */
    public static int localCoverYForCubic(final Level level, final int blockX, final int blockY, final int blockZ) {
        final var cache = cache(level, blockX, blockZ);
        return cache == null ? Integer.MAX_VALUE : cache.nearestOpaqueAtOrAbove(blockX & 15, blockY, blockZ & 15);
    }

    public static boolean isOpaque(final BlockState state) {
        // Only states that fully dampen light count as cover.
        return state.getLightDampening() >= 15;
    }

    public static boolean allowsWeatherEvent(final Level level, final BlockPos pos) {
        final var exposure = factor(level, pos);
        // Full shadow or full exposure needs no random sample.
        if (exposure <= 0.0F) {
            return false;
        }
        if (exposure >= 1.0F) {
            return true;
        }
        // The sample is fixed per position for 20 ticks, so the outcome does not flicker.
        var value = pos.asLong() ^ (level.getGameTime() / 20L) * 0x9E3779B97F4A7C15L;
        value = mix64(value);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1), so the event passes with
        // probability equal to the exposure.
        final var sample = (value >>> 11) * 0x1.0p-53;
        return sample < exposure;
    }

    private static DirectSkyExposureCache cache(final Level level, final int x, final int z) {
        // Only chunks already loaded are returned; anything else, including null, yields no cache.
        final var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk instanceof DirectSkyExposureCache.Holder holder ? holder.mc3$directSkyExposureCache() : null;
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
