/*
 * Moves chunk delivery for cubic levels from columns to cubes. Vanilla column queueing, forgetting
 * and packet sending are cancelled in cubic levels. After each sendNextChunks call, the player's
 * cube view is healed and a per-sender CubeSender sends pending cubes. The accessors expose the
 * vanilla batch quota, unacknowledged batch count and rate settings through
 * PlayerChunkSenderAccess, and this mixin passes itself to the CubeSender as that access.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubeSender;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.PlayerChunkSenderAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin implements PlayerChunkSenderAccess {
    /**
     * There is one CubeSender per PlayerChunkSender, and the same instance is returned by the
     * accessor and used on every tick.
     */
    @Unique
    private final CubeSender mc3$cubeSender = new CubeSender();

    @Override
    public CubeSender mc3$getCubeSender() {
        return mc3$cubeSender;
    }

    @Override
    @Accessor("batchQuota")
    public abstract float mc3$getBatchQuota();

    @Override
    @Accessor("batchQuota")
    public abstract void mc3$setBatchQuota(float batchQuota);

    @Override
    @Accessor("unacknowledgedBatches")
    public abstract int mc3$getUnacknowledgedBatches();

    @Override
    @Accessor("unacknowledgedBatches")
    public abstract void mc3$setUnacknowledgedBatches(int batches);

    @Override
    @Accessor("maxUnacknowledgedBatches")
    public abstract int mc3$getMaxUnacknowledgedBatches();

    @Override
    @Accessor("desiredChunksPerTick")
    public abstract float mc3$getDesiredChunksPerTick();

    @Override
    @Accessor("memoryConnection")
    public abstract boolean mc3$isMemoryConnection();

    /**
     * Injected at every return of sendNextChunks, so it also runs when vanilla leaves early or
     * sends nothing; the view is healed before pending cubes are sent.
     */
    @Inject(method = "sendNextChunks", at = @At("RETURN"))
    private void mc3$sendPendingCubes(ServerPlayer player, CallbackInfo ci) {
        if (Cubic.isCubic(player.level())) {
            CubeTracker.healCubeView(player, player.level());
            mc3$cubeSender.sendPendingCubes(player, this);
        }
    }

    @Inject(method = "markChunkPendingToSend", at = @At("HEAD"), cancellable = true)
    private void mc3$skipColumnQueue(LevelChunk chunk, CallbackInfo ci) {
        if (Cubic.isCubic(chunk.getLevel())) {
            ci.cancel();
        }
    }

    @Inject(method = "dropChunk", at = @At("HEAD"), cancellable = true)
    private void mc3$skipColumnForget(ServerPlayer player, ChunkPos pos, CallbackInfo ci) {
        if (Cubic.isCubic(player.level())) {
            ci.cancel();
        }
    }

    @Inject(method = "sendChunk", at = @At("HEAD"), cancellable = true)
    private static void mc3$cancelColumnPacket(
            ServerGamePacketListenerImpl connection,
            ServerLevel level,
            LevelChunk chunk,
            CallbackInfo ci
    ) {
        if (Cubic.isCubic(level)) {
            PlayerChunkSenderAccess access = (PlayerChunkSenderAccess) connection.chunkSender;
            // The cancelled column was never sent, so one unit is added back to batchQuota on the
            // sender owned by this connection, and that quota stays available for cubes.
            access.mc3$setBatchQuota(access.mc3$getBatchQuota() + 1.0F);
            ci.cancel();
        }
    }
}
