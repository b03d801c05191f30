package dev.mc3.worldgen;

/// Checks whether a column's aquifer anchor Y range leaves the range that
/// vanilla's packed anchor positions can hold.
public final class CubicAquiferAnchors {
    /// Lowest packed anchor Y vanilla represents exactly.
    public static final int VANILLA_PACKED_MIN_Y = -2048;

    /// Highest packed anchor Y vanilla represents exactly.
    public static final int VANILLA_PACKED_MAX_Y = 2047;

    private static final int ANCHOR_Y_SPACING = 12;
    private static final int ANCHOR_Y_RANGE = 9;

    private CubicAquiferAnchors() {
    }

    /// Whether the anchor Y range of a column starting at `minBlockY` with the
    /// given height falls outside the vanilla packed range.
    ///
    /// The lowest anchor Y is taken one grid step below `minBlockY + 1`; the
    /// highest one grid step above `minBlockY + height + 1`, plus the anchor
    /// Y range.
    public static boolean needsWidePacking(final int minBlockY, final int height) {
        final int minAnchorY = (Math.floorDiv(minBlockY + 1, ANCHOR_Y_SPACING) - 1) * ANCHOR_Y_SPACING;
        final int maxAnchorY = (Math.floorDiv(minBlockY + height + 1, ANCHOR_Y_SPACING) + 1) * ANCHOR_Y_SPACING
                + ANCHOR_Y_RANGE - 1;
        return minAnchorY < VANILLA_PACKED_MIN_Y || maxAnchorY > VANILLA_PACKED_MAX_Y;
    }
}
