package dev.mc3.mixin.server;

import com.mojang.datafixers.DataFixer;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.PlayerTicketSuppression;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.PlayerMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.entity.ChunkStatusUpdateListener;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks cube tracking into the ChunkMap on cubic levels and tags its distance manager with the
 * level's player-ticket suppression flag.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    @Shadow @Final private ServerLevel level;
    @Shadow @Final private PlayerMap playerMap;

    @Shadow
    public abstract DistanceManager getDistanceManager();

    @Invoker("getPlayerViewDistance")
    abstract int mc3$getPlayerViewDistance(ServerPlayer player);

    @Inject(method = "<init>", at = @At("RETURN"))
    private void mc3$markPlayerTicketSuppression(ServerLevel level,
                                                 LevelStorageSource.LevelStorageAccess levelStorage,
                                                 DataFixer dataFixer,
                                                 StructureTemplateManager structureManager,
                                                 Executor executor,
                                                 BlockableEventLoop<Runnable> mainThreadExecutor,
                                                 LightChunkGetter chunkGetter,
                                                 ChunkGenerator generator,
                                                 ChunkStatusUpdateListener chunkStatusListener,
                                                 Supplier<SavedDataStorage> overworldDataStorage,
                                                 TicketStorage ticketStorage,
                                                 int serverViewDistance,
                                                 boolean syncWrites,
                                                 CallbackInfo ci) {
        // Decide once per level, at construction, whether player-loading tickets are suppressed.
        ((PlayerTicketSuppression.Marker) getDistanceManager())
                .mc3$setSuppressPlayerLoadingTickets(PlayerTicketSuppression.shouldSuppress(level));
    }

    @Inject(method = "updateChunkTracking", at = @At("RETURN"))
    private void mc3$updateCubeTracking(ServerPlayer player, CallbackInfo ci) {
        if (Cubic.isCubic(level)) {
            CubeTracker.updateCubeTracking(player, level, mc3$getPlayerViewDistance(player));
        }
    }

    @Inject(method = "onChunkReadyToSend", at = @At("TAIL"))
    private void mc3$onChunkReadyToSend(ChunkHolder chunkHolder, LevelChunk chunk, CallbackInfo ci) {
        if (Cubic.isCubic(level)) {
            CubeTracker.onChunkReadyToSend(level, playerMap.getAllPlayers(), chunk.getPos());
        }
    }

}
