/*
 * Range checks and clamping for cube Y values handed to Voxy.
 */
package dev.mc3.compat.voxy;

/**
 * Cube Y values passed to Voxy are limited to the signed byte range [-128, 127].
 */
public final class VoxySectionYBounds {
    public static final int MIN_SECTION_Y = Byte.MIN_VALUE;
    public static final int MAX_SECTION_Y = Byte.MAX_VALUE;
    /**
     * The arithmetic shift divides by 16 rounding down: -128 >> 4 is -8 and 127 >> 4 is 7, so
     * clampTopLevelY maps 20 to 7 and -9 to -8.
     */
    public static final int MIN_TOP_LEVEL_Y = MIN_SECTION_Y >> 4;
    public static final int MAX_TOP_LEVEL_Y = MAX_SECTION_Y >> 4;

    private VoxySectionYBounds() {
    }

    public static boolean isSectionYInRange(final int sectionY) {
        return sectionY >= MIN_SECTION_Y && sectionY <= MAX_SECTION_Y;
    }

    public static int clampTopLevelY(final int topLevelY) {
        return Math.max(MIN_TOP_LEVEL_Y, Math.min(MAX_TOP_LEVEL_Y, topLevelY));
    }
}
