package dev.mc3.mixin.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.server.WindowedColumnSections;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Installs the cubic server chunk lifecycle hooks.
 *
 * <p>Non-cubic levels are left untouched. In cubic levels, columns are
 * canonicalised after loading and after each generation step, and windowed
 * column sections are swept when enabled in the config.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapCanonicalSweepMixin {

    @Shadow @Final private ServerLevel level;

    /**
     * Canonicalises every column loaded from storage.
     */
    @Inject(method = "scheduleChunkLoad", at = @At("RETURN"), cancellable = true)
    private void mc3$canonicaliseOnLoad(
        ChunkPos pos, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
    ) {
        if (!Cubic.isCubic(level)) {
            return;
        }
        cir.setReturnValue(
            CanonicalChunkSections.canonicaliseOnLoad(cir.getReturnValue()));
    }

    /**
     * Canonicalises each generation step result and, when enabled, sweeps its
     * windowed column sections.
     */
    @Inject(method = "applyStep", at = @At("RETURN"), cancellable = true)
    private void mc3$canonicaliseAfterStep(
        GenerationChunkHolder holder, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
        CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
    ) {
        if (!Cubic.isCubic(level)) {
            return;
        }
        CompletableFuture<ChunkAccess> future = cir.getReturnValue();
        cir.setReturnValue(future.thenApply(chunk -> {
            CanonicalChunkSections.canonicalise(chunk);
            if (Mc3Config.get().windowedColumnSections) {
                WindowedColumnSections.sweepAfterStep(level, chunk);
            }
            return chunk;
        }));
    }
}
