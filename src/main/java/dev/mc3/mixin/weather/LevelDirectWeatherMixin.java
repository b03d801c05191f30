/*
 * Replaces vanilla precipitation lookup on server-side cubic levels, using direct sky exposure
 * instead of the heightmap.
 */
package dev.mc3.mixin.weather;

import dev.mc3.api.Cubic;
import dev.mc3.lighting.DirectSkyExposure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelDirectWeatherMixin {
    @Inject(method = "precipitationAt", at = @At("HEAD"), cancellable = true)
    private void mc3$directPrecipitation(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        Level level = (Level) (Object) this;
        // Client-side and non-cubic levels fall through to the vanilla method.
        if (level.isClientSide() || !Cubic.isCubic(level)) {
            return;
        }
        // No rain, or no direct exposure at this position, means no precipitation.
        if (!level.isRaining() || !DirectSkyExposure.allowsWeatherEvent(level, pos)) {
            cir.setReturnValue(Biome.Precipitation.NONE);
            return;
        }
        // Otherwise the biome decides between rain and snow at this position relative to sea
        // level, and vanilla's own checks are skipped.
        cir.setReturnValue(level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel()));
    }
}
