/*
 * Gives each chunk two extra volatile fields, so that writes from one thread are visible to reads
 * from another. One holds band generation state, which may be null and starts null. The other
 * holds the halo scope latch, which starts as HaloColumnScoping.UNDECIDED. Each field is read and
 * written only through its plain getter and setter.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.server.HaloColumnScoping;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores band generation state and the halo scope latch on each chunk instance. */
@Mixin(ChunkAccess.class)
public abstract class ChunkAccessBandGenerationStateMixin implements BandGenerationStateAccess,
    HaloColumnScoping.Access {
    @Unique private volatile @Nullable BandGenerationState mc3$bandGenerationState;
    /**
     * A new chunk starts undecided, so the first halo-scoped step on it makes the decision and
     * stores it here.
     */
    @Unique private volatile int mc3$haloScopeLatch = HaloColumnScoping.UNDECIDED;

    @Override
    public @Nullable BandGenerationState mc3$getBandGenerationState() {
        return mc3$bandGenerationState;
    }

    @Override
    public void mc3$setBandGenerationState(@Nullable BandGenerationState state) {
        mc3$bandGenerationState = state;
    }

    @Override
    public int mc3$getHaloScopeLatch() {
        return mc3$haloScopeLatch;
    }

    @Override
    public void mc3$setHaloScopeLatch(int latch) {
        mc3$haloScopeLatch = latch;
    }
}
