/*
 * Both hooks follow one pattern: cast the mixin instance to ServerLevel, test Cubic.isCubic, and
 * only then delegate and cancel, so non-cubic levels run the vanilla tick untouched.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.weather.CubicLightning;
import dev.mc3.weather.CubicPrecipitation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In cubic levels, thunder and precipitation ticks are handed to the cubic weather handlers and the
 * vanilla logic is cancelled.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelDirectWeatherMixin {
    @Inject(method = "tickThunder", at = @At("HEAD"), cancellable = true)
    private void mc3$localThunder(LevelChunk chunk, CallbackInfo ci) {
        // The mixin instance is the ServerLevel itself, and the cast through Object is how mixin
        // code reaches it as that type.
        ServerLevel level = (ServerLevel) (Object) this;
        if (Cubic.isCubic(level)) {
            CubicLightning.tick(level, chunk);
            ci.cancel();
        }
    }

    @Inject(method = "tickPrecipitation", at = @At("HEAD"), cancellable = true)
    private void mc3$localPrecipitation(BlockPos columnPos, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (Cubic.isCubic(level)) {
            // Thunder is handed the whole LevelChunk, while precipitation gets only the column
            // BlockPos that vanilla passed in.
            CubicPrecipitation.tick(level, columnPos);
            ci.cancel();
        }
    }
}
