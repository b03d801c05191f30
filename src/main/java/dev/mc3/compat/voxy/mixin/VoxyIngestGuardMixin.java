/*
 * Hooks the start of Voxy's chunk auto-ingest and, for cubic levels, returns false before the
 * original method body runs; chunks of other levels proceed unchanged.
 */
package dev.mc3.compat.voxy.mixin;

import dev.mc3.api.Cubic;

import me.cortex.voxy.common.world.service.VoxelIngestService;

import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents Voxy's own chunk auto-ingest from taking chunks of a cubic level.
 */
@Mixin(VoxelIngestService.class)
public abstract class VoxyIngestGuardMixin {
    @Inject(method = "tryAutoIngestChunk(Lnet/minecraft/world/level/chunk/LevelChunk;)Z", at = @At("HEAD"), cancellable = true)
    private static void mc3$guardAutoIngestChunk(final LevelChunk chunk, final CallbackInfoReturnable<Boolean> cir) {
        // setReturnValue also cancels the method, which works only because the injection is
        // declared cancellable.
        if (Cubic.isCubic(chunk.getLevel())) {
            cir.setReturnValue(false);
        }
    }
}
