package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds the canonical-shared and windowed-placeholder flags and an acquire count for
 * {@link CanonicalChunkSections}, and fails fast when a canonical shared section or a windowed
 * placeholder is written directly.
 */
@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionCanonicalMixin implements CanonicalChunkSections.Metadata {

    @Unique private volatile boolean mc3$canonicalShared;
    @Unique private volatile boolean mc3$windowedPlaceholder;
    @Unique private volatile int mc3$canonicalAcquireCount;

    @Override
    public boolean mc3$isCanonicalShared() {
        return mc3$canonicalShared;
    }

    @Override
    public void mc3$markCanonicalShared() {
        mc3$canonicalShared = true;
    }

    @Override
    public int mc3$getCanonicalAcquireCount() {
        return mc3$canonicalAcquireCount;
    }

    @Override
    public boolean mc3$isWindowedPlaceholder() {
        return mc3$windowedPlaceholder;
    }

    @Override
    public void mc3$markWindowedPlaceholder() {
        mc3$windowedPlaceholder = true;
    }

    /** Counts completed acquires; release decrements the count again. */
    @Inject(method = "acquire", at = @At("RETURN"))
    private void mc3$countAcquire(CallbackInfo ci) {
        mc3$canonicalAcquireCount++;
    }

    /**
     * Skips the section's threading lock when {@link CanonicalChunkSections#skipsThreadingLock}
     * says so.
     */
    @Inject(method = "acquire", at = @At("HEAD"), cancellable = true)
    private void mc3$skipThreadingLockOnSharedSection(CallbackInfo ci) {
        if (CanonicalChunkSections.skipsThreadingLock((LevelChunkSection) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "release", at = @At("HEAD"), cancellable = true)
    private void mc3$skipThreadingUnlockOnSharedSection(CallbackInfo ci) {
        if (CanonicalChunkSections.skipsThreadingLock((LevelChunkSection) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "release", at = @At("RETURN"))
    private void mc3$countRelease(CallbackInfo ci) {
        if (mc3$canonicalAcquireCount > 0) {
            mc3$canonicalAcquireCount--;
        }
    }

    @Inject(method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("HEAD"))
    private void mc3$guardCanonicalBlockWrite(int x, int y, int z, BlockState state, boolean lock,
                                              CallbackInfoReturnable<BlockState> cir) {
        // Air writes into a canonical section pass; any write into a windowed placeholder fails.
        if (!state.isAir()) {
            mc3$failIfCanonical("setBlockState");
        }
        mc3$failIfWindowed("setBlockState");
    }

    @Inject(method = "fillBiomesFromNoise", at = @At("HEAD"))
    private void mc3$guardCanonicalBiomeFill(BiomeResolver resolver, Climate.Sampler sampler,
                                             int quartX, int quartY, int quartZ, CallbackInfo ci) {
        // Any biome fill counts as a mutation.
        mc3$failIfCanonical("fillBiomesFromNoise");
        mc3$failIfWindowed("fillBiomesFromNoise");
    }

    @Unique
    private void mc3$failIfCanonical(String method) {
        if (mc3$canonicalShared) {
            throw new IllegalStateException("Canonical shared section must be detached before " + method
                    + "; a mutation path is missing its CanonicalChunkSections.detachIfShared call");
        }
    }

    @Unique
    private void mc3$failIfWindowed(String method) {
        if (mc3$windowedPlaceholder) {
            throw new IllegalStateException("Windowed placeholder section content lives in the cube store; direct " + method
                    + " is a missed cube-routing path");
        }
    }
}
