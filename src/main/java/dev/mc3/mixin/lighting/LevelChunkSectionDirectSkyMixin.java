/*
 * Keeps a per-column direct-sky exposure cache in step with block changes in one chunk section.
 * Once mc3$trackDirectSkyCache has been called, two injected hooks read the stored cache and
 * section Y. A single block edit clears only its column, and a whole-section read clears the
 * section. Until tracking happens, both hooks do nothing.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.lighting.DirectSkyExposureCache;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks the direct-sky exposure cache owning this section, invalidates the
 * affected x/z column whenever a block state change crosses the opaque
 * boundary, and invalidates the whole section after it is read.
 */
@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionDirectSkyMixin
        implements DirectSkyExposureCache.SectionTracker {

    /**
     * Volatile so that a cache attached on one thread is seen by the setBlockState or read hook
     * running on another. While it is null, both hooks skip invalidation.
     */
    @Unique private volatile DirectSkyExposureCache mc3$directSkyExposureCache;

    /**
     * The Y index passed with every invalidation, so the cache knows which section of the column
     * changed.
     */
    @Unique private int mc3$directSkySectionY;

    @Override
    public void mc3$trackDirectSkyCache(DirectSkyExposureCache cache, int sectionY) {
        this.mc3$directSkyExposureCache = cache;
        this.mc3$directSkySectionY = sectionY;
    }

    @Inject(
        method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
        at = @At("RETURN")
    )
    private void mc3$invalidateDirectSkyColumn(
        int localX, int localY, int localZ, BlockState state, boolean checkThreading,
        CallbackInfoReturnable<BlockState> cir
    ) {
        DirectSkyExposureCache cache = this.mc3$directSkyExposureCache;
        // At RETURN, setBlockState's return value is the state that was replaced. For example,
        // stone replaced by air changes opacity and clears the column, while air replaced by
        // another non-opaque state leaves the cache alone.
        BlockState previous = cir.getReturnValue();
        if (cache != null
                && previous != null
                && DirectSkyExposure.isOpaque(previous) != DirectSkyExposure.isOpaque(state)) {
            cache.invalidateColumn(localX, localZ, this.mc3$directSkySectionY);
        }
    }

    /**
     * A read replaces the section's contents wholesale, so any column may have changed. Injecting
     * at TAIL clears the cache only after the new data is in place.
     */
    @Inject(method = "read", at = @At("TAIL"))
    private void mc3$invalidateDirectSkySection(FriendlyByteBuf buffer, CallbackInfo ci) {
        DirectSkyExposureCache cache = this.mc3$directSkyExposureCache;
        if (cache != null) {
            cache.invalidateSection(this.mc3$directSkySectionY);
        }
    }
}
