package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.ChunkSaveBackpressure;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the save-backpressure meter shed column stores, based on whether the level is cubic,
 * whether a flushing {@code saveAllChunks} is running, and the number of active chunk writes.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSaveBackpressureMixin implements ChunkSaveBackpressure.Stats {

    @Shadow @Final private ServerLevel level;
    @Shadow @Final private AtomicInteger activeChunkWrites;

    @Unique private boolean mc3$flushSaveAllInProgress;
    @Unique private final ChunkSaveBackpressure.Meter mc3$meter = ChunkSaveBackpressure.meter();

    @Inject(method = "saveAllChunks", at = @At("HEAD"))
    private void mc3$beginSaveAll(boolean flushStorage, CallbackInfo ci) {
        mc3$flushSaveAllInProgress = flushStorage;
    }

    @Inject(method = "saveAllChunks", at = @At("RETURN"))
    private void mc3$endSaveAll(boolean flushStorage, CallbackInfo ci) {
        mc3$flushSaveAllInProgress = false;
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void mc3$shedStoreWhenBacklogged(ChunkAccess chunk, CallbackInfoReturnable<Boolean> cir) {
        if (mc3$meter.onProposedStore(Cubic.isCubic(level), mc3$flushSaveAllInProgress, activeChunkWrites.get())) {
            // Report the store as not performed.
            cir.setReturnValue(false);
        }
    }

    @Override
    public long mc3$shedColumnStores() {
        return mc3$meter.shedTotal();
    }
}
