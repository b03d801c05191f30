package dev.mc3.compat.voxy;

/**
 * Decides whether a cube may be ingested: only when the light layer the dimension uses
 * (sky light if it has any, block light otherwise) is known.
 */
public final class VoxyLightPolicy {
    private VoxyLightPolicy() {
    }

    public static boolean shouldIngest(final boolean dimensionHasSkyLight, final boolean hasSky, final boolean hasBlock) {
        return dimensionHasSkyLight ? hasSky : hasBlock;
    }
}
