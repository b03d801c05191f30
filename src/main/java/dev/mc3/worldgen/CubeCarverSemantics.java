/*
 * Derives per-tunnel random values for cube canyons from a tunnel seed by XORing it with fixed
 * salts and mixing the result with RandomSupport.mixStafford13. canyonPathSeed gives a path seed
 * apart from the width values. canyonWidthFactorSquared gives a width factor that stays the same
 * through bands of widthSmoothness Y levels, with band edges moved by a phase taken from the
 * tunnel seed.
 */
package dev.mc3.worldgen;

import net.minecraft.world.level.levelgen.RandomSupport;

final class CubeCarverSemantics {
    static final String ID = "mc3:cube_carvers/v1";

    private static final long CANYON_PATH_SALT = 0xd1b54a32d192ed03L;
    private static final long CANYON_WIDTH_PHASE_SALT = 0xabc98388fb8fac03L;
    private static final long CANYON_WIDTH_CELL_SALT = 0x8cb92ba72f3d8dd7L;
    private static final long CANYON_WIDTH_SECOND_SALT = 0xdb4f0b9175ae2165L;
    private static final float FLOAT_UNIT = 1.0F / (1 << 24);

    private CubeCarverSemantics() {
    }

    static long canyonPathSeed(final long tunnelSeed) {
        return RandomSupport.mixStafford13(tunnelSeed ^ CANYON_PATH_SALT);
    }

    static float canyonWidthFactorSquared(
            final long tunnelSeed,
            final int widthSmoothness,
            final int generatorY) {
        if (widthSmoothness <= 0) {
            throw new IllegalArgumentException(
                    "Canyon width smoothness must be positive, got " + widthSmoothness);
        }

        // floorMod keeps the phase in 0 to widthSmoothness minus 1, even when the mixed value is
        // negative.
        final long phase = Math.floorMod(
                RandomSupport.mixStafford13(tunnelSeed ^ CANYON_WIDTH_PHASE_SALT),
                widthSmoothness);
        // With smoothness 4 and phase 1, Y from -1 to 2 all fall in cell 0 and Y 3 starts cell 1;
        // the long cast prevents int overflow.
        final long cell = Math.floorDiv((long) generatorY + phase, widthSmoothness);
        final long firstBits = RandomSupport.mixStafford13(
                tunnelSeed ^ CANYON_WIDTH_CELL_SALT ^ cell * 0x9e3779b97f4a7c15L);
        final long secondBits = RandomSupport.mixStafford13(firstBits ^ CANYON_WIDTH_SECOND_SALT);
        final float first = unitFloat(firstBits);
        final float second = unitFloat(secondBits);
        // first and second each lie in [0, 1), so factor lies in [1, 2) and its square in [1, 4).
        final float factor = 1.0F + first * second;
        return factor * factor;
    }

    private static float unitFloat(final long bits) {
        // Keeps the top 24 bits and scales them by 2^-24, giving a value in [0, 1) that a float
        // holds exactly.
        return (bits >>> 40) * FLOAT_UNIT;
    }
}
