/*
 * For cubic levels, lifts the raw brightness computed by vanilla to the larger of that value and a
 * direct-sky term from DirectSkyExposure.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.api.Cubic;
import dev.mc3.lighting.DirectSkyExposure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the raw brightness of cubic levels to at least a graded direct-sky
 * brightness term.
 */
@Mixin(LevelReader.class)
public interface LevelReaderDirectSkyMixin {

    @Inject(method = "getMaxLocalRawBrightness(Lnet/minecraft/core/BlockPos;I)I", at = @At("RETURN"), cancellable = true)
    private void mc3$gradedRawBrightness(BlockPos pos, int skyDarkening, CallbackInfoReturnable<Integer> cir) {
        // Readers that are not Level instances, or levels that are not cubic, keep the vanilla
        // result.
        if (!((Object) this instanceof Level level) || !Cubic.isCubic(level)) {
            return;
        }
        // Sky darkening is subtracted from the sky term. For example, a term of 15 with darkening
        // 11 gives 4, so a block already at 7 stays 7, and a negative term never lowers the
        // result.
        int sky = DirectSkyExposure.skyBrightnessForCubic(level, pos) - skyDarkening;
        cir.setReturnValue(Math.max(cir.getReturnValue(), sky));
    }
}
