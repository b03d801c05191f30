package dev.mc3.compat.sodium.mixin;

import dev.mc3.client.CubicClientState;
import dev.mc3.compat.sodium.SodiumCompat;
import dev.mc3.lighting.DirectSkyExposure;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves direct-sky exposure onto the block-mesh snapshot: capture the volume's
 * field on the render thread when a {@link ChunkRenderContext} is prepared,
 * carry it through the slice's reuse, and raise SKY brightness reads to it.
 * BLOCK light reads pass through untouched.
 */
@Mixin(LevelSlice.class)
public abstract class LevelSliceDirectSkyMixin {
    @Shadow
    @Final
    private ClientLevel level;

    @Unique
    private SodiumCompat.@Nullable DirectSkySnapshot mc3$directSky;

    @Inject(method = "prepare", at = @At("RETURN"))
    private static void mc3$captureDirectSky(final Level level, final SectionPos origin,
                                             final ClonedChunkSectionCache sectionCache,
                                             final CallbackInfoReturnable<ChunkRenderContext> cir) {
        final ChunkRenderContext context = cir.getReturnValue();
        if (!(context instanceof SodiumCompat.DirectSkyContext holder)) {
            return;
        }
        if (!(level instanceof ClientLevel clientLevel)
                || !CubicClientState.isCubic(clientLevel)
                || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        holder.mc3$setDirectSky(SodiumCompat.captureDirectSky(clientLevel, context.getVolume()));
    }

    @Inject(method = "copyData", at = @At("HEAD"))
    private void mc3$adoptDirectSky(final ChunkRenderContext context, final CallbackInfo ci) {
        this.mc3$directSky = context instanceof SodiumCompat.DirectSkyContext holder
                ? holder.mc3$directSky() : null;
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void mc3$releaseDirectSky(final CallbackInfo ci) {
        this.mc3$directSky = null;
    }

    @Inject(method = "getBrightness", at = @At("RETURN"), cancellable = true)
    private void mc3$gradedDirectSky(final LightLayer layer, final BlockPos pos,
                                     final CallbackInfoReturnable<Integer> cir) {
        if (layer != LightLayer.SKY) {
            return;
        }
        if (!Minecraft.getInstance().isSameThread()) {
            // worker thread: raise to the captured snapshot, keeping the slice's value as a floor;
            // no snapshot or a position outside it leaves the result untouched.
            final SodiumCompat.DirectSkySnapshot snapshot = this.mc3$directSky;
            if (snapshot != null) {
                final int sky = snapshot.brightness(pos);
                if (sky >= 0) {
                    cir.setReturnValue(Math.max(cir.getReturnValue(), sky));
                }
            }
            return;
        }
        // render thread: same floor, computed directly from the level.
        if (CubicClientState.isCubic(this.level)) {
            cir.setReturnValue(Math.max(cir.getReturnValue(),
                    DirectSkyExposure.skyBrightnessForCubic(this.level, pos)));
        }
    }

    /**
     * Raises the raw brightness to the direct-sky exposure, minus the caller's
     * sky darkening.
     */
    @Inject(method = "getRawBrightness", at = @At("RETURN"), cancellable = true)
    private void mc3$gradedRawBrightness(final BlockPos pos, final int skyDarkening,
                                         final CallbackInfoReturnable<Integer> cir) {
        if (!Minecraft.getInstance().isSameThread()) {
            // worker thread: use the captured snapshot when it covers the position.
            final SodiumCompat.DirectSkySnapshot snapshot = this.mc3$directSky;
            if (snapshot != null) {
                final int sky = snapshot.brightness(pos);
                if (sky >= 0) {
                    cir.setReturnValue(Math.max(cir.getReturnValue(), sky - skyDarkening));
                }
            }
            return;
        }
        // render thread: compute directly from the level.
        if (CubicClientState.isCubic(this.level)) {
            final int sky = DirectSkyExposure.skyBrightnessForCubic(this.level, pos) - skyDarkening;
            cir.setReturnValue(Math.max(cir.getReturnValue(), sky));
        }
    }
}
