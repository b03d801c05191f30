/*
 * Replaces the vanilla per-section change tracking of a chunk holder with a sparse store keyed by
 * section Y, but only in levels where `Cubic.isCubic` holds. Construction skips the dense array
 * and creates the sparse store. `blockChanged` and `sectionLightChanged` then record into that
 * store, and `hasChangesToBroadcast` and `broadcastChanges` read and drain it. A broadcast sends
 * light first, then block and block-entity updates, one cube at a time, only to players that
 * `CubeTracker` reports as ready. In non-cubic levels `mc3$cubicChanges` stays null, so every hook
 * returns early and vanilla code runs.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.server.CubeData;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.SparseSectionChanges;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.shorts.ShortIterator;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkHolder.class)
public abstract class ChunkHolderMixin extends GenerationChunkHolderMixin {

    @Shadow @Final private LevelLightEngine lightEngine;
    @Shadow @Final private ChunkHolder.PlayerProvider playerProvider;
    @Shadow private boolean hasChangedSections;
    /**
     * Null exactly when the holder's level is not cubic; every hook below uses this null check to
     * choose between cubic and vanilla handling.
     */
    @Unique private SparseSectionChanges mc3$cubicChanges;
    /**
     * Assigned together with `mc3$cubicChanges` and read only by the light refresh, which needs
     * the `ServerLevel` behind the holder.
     */
    @Unique private LevelHeightAccessor mc3$heightAccessor;

    // Cubic holders record changes sparsely, so the dense per-section array is not allocated.
    @Redirect(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelHeightAccessor;getSectionsCount()I")
    )
    private int mc3$avoidDenseChangedBlocksAllocation(LevelHeightAccessor heightAccessor) {
        // Non-cubic levels keep their real section count, so their holders allocate exactly as in
        // vanilla.
        return mc3$isCubic(heightAccessor) ? 0 : heightAccessor.getSectionsCount();
    }

    /**
     * Runs after the constructor and uses the same test as the redirect, so a holder without the
     * dense array always has the sparse store instead.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void mc3$createSparseChangeOwner(
        ChunkPos pos, int ticketLevel, LevelHeightAccessor heightAccessor,
        LevelLightEngine lightEngine,
        ChunkHolder.LevelChangeListener onLevelChange, ChunkHolder.PlayerProvider playerProvider,
        CallbackInfo ci
    ) {
        if (mc3$isCubic(heightAccessor)) {
            mc3$cubicChanges = new SparseSectionChanges();
            mc3$heightAccessor = heightAccessor;
        }
    }

    @Inject(method = "blockChanged", at = @At("HEAD"), cancellable = true)
    private void mc3$recordCubicBlockChange(BlockPos blockPos, CallbackInfoReturnable<Boolean> cir) {
        if (mc3$cubicChanges == null) {
            return;
        }
        ChunkHolder holder = (ChunkHolder) (Object) this;
        // Without a ticking chunk the change is not recorded at all and `blockChanged` reports
        // false.
        if (holder.getTickingChunk() == null) {
            cir.setReturnValue(false);
            return;
        }

        // The section comes from the block Y by floor shift: Y=37 gives section 2 and Y=-1 gives
        // section -1. The boolean from `addBlock` becomes the result of `blockChanged`.
        boolean firstPendingSection = mc3$cubicChanges.addBlock(
            SectionPos.blockToSectionCoord(blockPos.getY()),
            SectionPos.sectionRelativePos(blockPos)
        );
        // Keeps the vanilla flag in step with the sparse store; `mc3$broadcastBlocks` recomputes
        // it after draining.
        this.hasChangedSections = true;
        cir.setReturnValue(firstPendingSection);
    }

    @Inject(method = "sectionLightChanged", at = @At("HEAD"), cancellable = true)
    private void mc3$recordCubicLightChange(LightLayer layer, int sectionY, CallbackInfoReturnable<Boolean> cir) {
        if (mc3$cubicChanges == null) {
            return;
        }
        ChunkHolder holder = (ChunkHolder) (Object) this;
        ChunkAccess chunk =
            holder.getChunkIfPresent(ChunkStatus.INITIALIZE_LIGHT);
        // Before `INITIALIZE_LIGHT` there is nothing to light, so nothing is queued or recorded.
        if (chunk == null) {
            cir.setReturnValue(false);
            return;
        }
        // The refresh is queued for any `FULL` chunk, before and regardless of the ticking and
        // range checks below.
        if (holder.getChunkIfPresent(ChunkStatus.FULL) != null) {
            mc3$enqueueCubeLightRefresh(sectionY);
        }
        LevelChunk tickingChunk = holder.getTickingChunk();
        if (tickingChunk != null) {
            // Only a ticking chunk is marked unsaved here.
            chunk.markUnsaved();
        }
        // Sections outside the light engine's range, or holders without a ticking chunk, record
        // nothing and return false.
        if (tickingChunk == null || sectionY < lightEngine.getMinLightSection()
                || sectionY > lightEngine.getMaxLightSection()) {
            cir.setReturnValue(false);
            return;
        }

        cir.setReturnValue(mc3$cubicChanges.addLight(layer, sectionY));
    }

    @Inject(method = "hasChangesToBroadcast", at = @At("HEAD"), cancellable = true)
    private void mc3$hasCubicChanges(CallbackInfoReturnable<Boolean> cir) {
        if (mc3$cubicChanges != null) {
            // Cubic holders answer only from the sparse store; the vanilla change state is never
            // consulted.
            cir.setReturnValue(mc3$cubicChanges.hasChanges());
        }
    }

    @Inject(method = "broadcastChanges", at = @At("HEAD"), cancellable = true)
    private void mc3$broadcastCubicChanges(LevelChunk chunk, CallbackInfo ci) {
        if (mc3$cubicChanges == null) {
            return;
        }
        // Cancelling before the emptiness check ensures that vanilla broadcasting never runs for a
        // cubic holder, even when nothing is pending.
        ci.cancel();
        if (!mc3$cubicChanges.hasChanges()) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) chunk.getLevel();
        // Light is drained and sent before block changes in every broadcast.
        mc3$broadcastLight(serverLevel);
        mc3$broadcastBlocks(serverLevel);
    }

    private void mc3$broadcastLight(ServerLevel level) {
        // Draining happens before the player check, so pending light sections are discarded rather
        // than kept when no player receives them.
        IntSet changedSections = mc3$cubicChanges.drainLightSections();
        if (changedSections.isEmpty()) {
            return;
        }
        // Passes true here, whereas block updates query the same provider with false.
        List<ServerPlayer> borderPlayers = this.playerProvider.getPlayers(this.pos, true);
        if (borderPlayers.isEmpty()) {
            return;
        }
        for (IntIterator iterator = changedSections.iterator(); iterator.hasNext();) {
            int sectionY = iterator.nextInt();
            // Section Ys that `CubePos.isCubeCoordinate` rejects are dropped without sending
            // anything.
            if (!CubePos.isCubeCoordinate(sectionY)) {
                continue;
            }
            CubePos cube = CubePos.of(this.pos.x(), sectionY, this.pos.z());
            SectionPos sectionPos = SectionPos.of(this.pos, sectionY);
            // Both layers are read from the light engine at broadcast time, so players get current
            // values rather than those present when the change was recorded.
            CompactLightLayer skyLight = CubeData.layerData(this.lightEngine, LightLayer.SKY, sectionPos);
            CompactLightLayer blockLight = CubeData.layerData(this.lightEngine, LightLayer.BLOCK, sectionPos);
            CubeLightV2Payload payload = new CubeLightV2Payload(cube, skyLight, blockLight);
            // Built lazily at most once per section and shared by every player without
            // compact-light support; if all players support it, it is never built.
            CubeLightPayload legacyPayload = null;
            for (ServerPlayer player : borderPlayers) {
                if (!CubeTracker.isReadyForIncrementalUpdates(player, level, cube)) {
                    continue;
                }
                if (Mc3Networking.supportsCompactLight(player)) {
                    Mc3Networking.sendCubeLight(player, payload);
                } else {
                    if (legacyPayload == null) {
                        legacyPayload = payload.toLegacyPayload();
                    }
                    Mc3Networking.sendCubeLight(player, legacyPayload);
                }
            }
        }
    }

    private void mc3$broadcastBlocks(ServerLevel level) {
        // Each drained section maps to the set of packed local positions that changed in it.
        Int2ObjectMap<ShortSet> blockChanges = mc3$cubicChanges.drainBlocks();
        if (blockChanges.isEmpty()) {
            // Even with nothing drained, the vanilla flag is reset from whatever block changes the
            // store still reports.
            this.hasChangedSections = mc3$cubicChanges.hasBlockChanges();
            return;
        }
        List<ServerPlayer> players = this.playerProvider.getPlayers(this.pos, false);
        for (Int2ObjectMap.Entry<ShortSet> entry : blockChanges.int2ObjectEntrySet()) {
            // With no players, each drained section is skipped entirely, including the far-data
            // invalidation below.
            if (players.isEmpty()) {
                continue;
            }
            int sectionY = entry.getIntKey();
            ShortSet changedBlocks = entry.getValue();
            CubePos cube = CubePos.of(this.pos.x(), sectionY, this.pos.z());
            // Invalidation goes to every player in the level, and it happens before the readiness
            // filter.
            for (ServerPlayer player : level.players()) {
                CubeTracker.sender(player).invalidateVoxyFar(cube);
            }
            List<ServerPlayer> recipients = mc3$playersSeeing(players, level, cube);
            if (recipients.isEmpty()) {
                continue;
            }
            // One payload per cube, with one entry per changed block; states are read from the
            // level at send time, so several edits to one block send only its final state.
            List<CubeBlockUpdatesPayload.BlockUpdate> updates = new ArrayList<>(changedBlocks.size());
            List<CubeBlockEntityUpdatePayload> blockEntityUpdates = new ArrayList<>();
            for (ShortIterator iterator = changedBlocks.iterator(); iterator.hasNext();) {
                short packedLocal = iterator.nextShort();
                BlockPos blockPos = new BlockPos(
                    cube.blockX(packedLocal),
                    cube.blockY(packedLocal),
                    cube.blockZ(packedLocal)
                );
                BlockState state = level.getBlockState(blockPos);
                int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
                // The block state registry returns -1 for an unregistered state; the exception
                // aborts the rest of this broadcast.
                if (stateId < 0) {
                    throw new IllegalStateException(
                        "Unregistered block state in cube " + cube + ": " + state);
                }
                updates.add(new CubeBlockUpdatesPayload.BlockUpdate(packedLocal, stateId));
                mc3$appendBlockEntityUpdate(blockEntityUpdates, level, cube, packedLocal, state);
            }
            CubeBlockUpdatesPayload payload = new CubeBlockUpdatesPayload(cube, updates);
            // Each recipient gets the cube's block updates before any of its block-entity
            // payloads.
            for (ServerPlayer player : recipients) {
                Mc3Networking.sendCubeBlockUpdates(player, payload);
            }
            for (CubeBlockEntityUpdatePayload blockEntityPayload : blockEntityUpdates) {
                for (ServerPlayer player : recipients) {
                    Mc3Networking.sendCubeBlockEntityUpdate(player, blockEntityPayload);
                }
            }
        }
        // Re-derived after sending so that `hasChangedSections` reflects any block changes still
        // held by the store.
        this.hasChangedSections = mc3$cubicChanges.hasBlockChanges();
    }

    @Unique
    private void mc3$enqueueCubeLightRefresh(int sectionY) {
        // Only cube section Ys qualify, and only when the stored height accessor is a
        // `ServerLevel`.
        if (!CubePos.isCubeCoordinate(sectionY) || !(mc3$heightAccessor instanceof ServerLevel serverLevel)) {
            return;
        }
        // When the level has no cube repository, the refresh is skipped.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(serverLevel);
        if (repository != null) {
            repository.enqueueEngineLightRefresh(CubePos.of(this.pos.x(), sectionY, this.pos.z()));
        }
    }

    @Unique
    private static boolean mc3$isCubic(LevelHeightAccessor heightAccessor) {
        // Height accessors that are not a `Level` are never treated as cubic.
        return heightAccessor instanceof Level level && Cubic.isCubic(level);
    }

    /**
     * Keeps the input order and returns a new list, leaving `players` unchanged.
     */
    private static List<ServerPlayer> mc3$playersSeeing(List<ServerPlayer> players, ServerLevel level, CubePos cube) {
        List<ServerPlayer> recipients = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            if (CubeTracker.isReadyForIncrementalUpdates(player, level, cube)) {
                recipients.add(player);
            }
        }
        return recipients;
    }

    private static void mc3$appendBlockEntityUpdate(
        List<CubeBlockEntityUpdatePayload> updates,
        ServerLevel level,
        CubePos cube,
        short packedLocal,
        BlockState state
    ) {
        // Positions without a block entity, or whose block entity yields no update packet, add
        // nothing.
        if (!state.hasBlockEntity()) {
            return;
        }
        BlockPos pos = new BlockPos(
            cube.blockX(packedLocal),
            cube.blockY(packedLocal),
            cube.blockZ(packedLocal)
        );
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.getUpdatePacket() == null) {
            return;
        }
        Identifier type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        if (type == null) {
            throw new IllegalStateException(
                "Unregistered block-entity type at " + pos + ": " + blockEntity.getType());
        }
        // Only the update tag is sent, paired with the registry key of the block entity type.
        CompoundTag tag = blockEntity.getUpdateTag(level.registryAccess());
        updates.add(new CubeBlockEntityUpdatePayload(cube, packedLocal, type, tag));
    }
}
