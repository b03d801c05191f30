/*
 * Lets band generation state be stored on, and read from, an implementing object; it may be null.
 */
package dev.mc3.worldgen.band;

import org.jspecify.annotations.Nullable;

public interface BandGenerationStateAccess {
    @Nullable BandGenerationState mc3$getBandGenerationState();

    void mc3$setBandGenerationState(@Nullable BandGenerationState state);
}
