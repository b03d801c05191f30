/*
 * Redirects Level's bounds checks, block and fluid reads, and the four-argument setBlock to cube
 * storage, but only when the level is a cubic ServerLevel and no compatibility generation access
 * is active; otherwise each hook lets vanilla run. Reads find the cube through LevelCubeRepository
 * and may load a stored cube synchronously on the server thread when the vanilla column is loaded.
 * A write runs in a fixed order: store the state, notify lighting, remove a replaced block entity,
 * run removal and placement hooks, reconcile the block entity, save, apply neighbour and shape
 * updates, then sync clients. A second setBlock hook records successful writes made under
 * compatibility access.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.server.CubeBlockAddress;
import dev.mc3.server.CubeBlockEntityUpdates;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;
import dev.mc3.server.WindowedColumnSections;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelCubeBlockAccessMixin {
    /**
     * Per-level cache of the last cube coordinates and their CubePos, so repeated reads inside one
     * cube reuse the CubePos instead of building a new one. On a miss the whole record is
     * replaced, so the coordinates and the CubePos always belong together.
     */
    @Unique
    @Nullable
    private CubeLookup mc3$lastCubeLookup;

    /**
     * Widens the lower spawnable height limit from -20,000,000 to -30,000,000.
     */
    @ModifyConstant(method = "isOutsideSpawnableHeight", constant = @Constant(intValue = -20_000_000))
    private static int mc3$spawnableMinimumMatchesHorizontal(int vanillaMinimum) {
        return -30_000_000;
    }

    /**
     * Widens the upper spawnable height limit from 20,000,000 to 30,000,000, matching the lower
     * bound.
     */
    @ModifyConstant(method = "isOutsideSpawnableHeight", constant = @Constant(intValue = 20_000_000))
    private static int mc3$spawnableMaximumMatchesHorizontal(int vanillaMaximum) {
        return 30_000_000;
    }

    /**
     * On a cubic level, world bounds depend only on CubeBlockAddress.isLegal, not on the vanilla
     * build height.
     */
    @Inject(method = "isInWorldBounds", at = @At("HEAD"), cancellable = true)
    private void mc3$isInCubicWorldBounds(BlockPos position, CallbackInfoReturnable<Boolean> cir) {
        if (mc3$cubicServerLevel() != null) {
            cir.setReturnValue(CubeBlockAddress.isLegal(position));
        }
    }

    /**
     * Same legality rule as isInWorldBounds, so the two checks never disagree on a cubic level.
     */
    @Inject(method = "isInValidBounds", at = @At("HEAD"), cancellable = true)
    private void mc3$isInCubicValidBounds(BlockPos position, CallbackInfoReturnable<Boolean> cir) {
        if (mc3$cubicServerLevel() != null) {
            cir.setReturnValue(CubeBlockAddress.isLegal(position));
        }
    }

    /**
     * Illegal positions and cubes that cannot be resolved both read as void air. Local coordinates
     * come from the low four bits: block x = -1 gives local 15 in cube -1.
     */
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void mc3$getCubeBlockState(BlockPos position, CallbackInfoReturnable<BlockState> cir) {
        ServerLevel level = mc3$cubicServerLevel();
        if (level == null) {
            return;
        }
        if (!CubeBlockAddress.isLegal(position)) {
            cir.setReturnValue(Blocks.VOID_AIR.defaultBlockState());
            return;
        }
        int blockX = position.getX();
        int blockY = position.getY();
        int blockZ = position.getZ();
        ResidentCube cube = mc3$referencedCube(level, blockX, blockY, blockZ);
        cir.setReturnValue(cube == null ? Blocks.VOID_AIR.defaultBlockState() : cube.getBlockState(blockX & 15, blockY & 15, blockZ & 15));
    }

    /**
     * Mirrors getCubeBlockState, with the empty fluid standing in for void air.
     */
    @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
    private void mc3$getCubeFluidState(BlockPos position, CallbackInfoReturnable<FluidState> cir) {
        ServerLevel level = mc3$cubicServerLevel();
        if (level == null) {
            return;
        }
        if (!CubeBlockAddress.isLegal(position)) {
            cir.setReturnValue(Fluids.EMPTY.defaultFluidState());
            return;
        }
        int blockX = position.getX();
        int blockY = position.getY();
        int blockZ = position.getZ();
        ResidentCube cube = mc3$referencedCube(level, blockX, blockY, blockZ);
        cir.setReturnValue(cube == null ? Fluids.EMPTY.defaultFluidState() : cube.getFluidState(blockX & 15, blockY & 15, blockZ & 15));
    }

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
    private void mc3$setCubeBlock(
        BlockPos position,
        BlockState requestedState,
        int flags,
        int updateLimit,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Under compatibility access the hook never cancels a permitted write, so vanilla's
        // setBlock runs and the RETURN hook below can record it. A refused position returns false.
        if (BandGenerationMutationGuard.isCompatibilityLevelAccess()) {
            if (!BandGenerationMutationGuard.canCompatibilityWrite(position)) {
                cir.setReturnValue(false);
            }
            return;
        }
        ServerLevel level = mc3$cubicServerLevel();
        if (level == null) {
            return;
        }
        // Writes are refused on illegal positions, on debug levels and off the server thread,
        // because the synchronous demand below needs the server thread.
        if (!CubeBlockAddress.isLegal(position) || level.isDebug() || !level.getServer().isSameThread()) {
            cir.setReturnValue(false);
            return;
        }
        CubeBlockAddress address = CubeBlockAddress.of(position);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null ? null : repository.getReferencedResidentOrNull(address.cubePos());
        if (cube == null && repository != null && mc3$demandableColumn(level, address.cubePos().x(), address.cubePos().z())) {
            // Cubic's boundary is explicit: an unloaded vanilla column remains a no-op, while a loaded
            // column materialises only the target cube on this server-thread write.
            cube = repository.demandResidentForSynchronousWrite(address.cubePos());
        }
        if (cube == null) {
            cir.setReturnValue(false);
            return;
        }
        // The previous state, section emptiness and block entity must be captured now;
        // setBlockState overwrites all three, and later light and block-entity steps compare
        // against them.
        BlockState knownPreviousState = cube.getBlockState(address.localX(), address.localY(), address.localZ());
        boolean wasSectionEmpty = cube.hasOnlyAir();
        BlockEntity previousBlockEntity = knownPreviousState.hasBlockEntity()
            ? cube.getBlockEntity(address.localX(), address.localY(), address.localZ(), level, false)
            : null;
        BlockState previousState = cube.setBlockState(address.localX(), address.localY(), address.localZ(), requestedState);
        // An identical state means nothing changed, so vanilla's false is returned. Any pending
        // dirty data is still saved.
        if (previousState == requestedState) {
            if (cube.isDirty()) {
                repository.save(cube);
            }
            cir.setReturnValue(false);
            return;
        }
        BlockState appliedState = cube.getBlockState(address.localX(), address.localY(), address.localZ());
        // The cube may keep a state other than the one requested; that is treated as a failed
        // write and no lifecycle hooks run.
        if (appliedState != requestedState) {
            if (cube.isDirty()) {
                repository.save(cube);
            }
            cir.setReturnValue(false);
            return;
        }

        // Lighting runs before the lifecycle hooks so that it sees this write alone, with the
        // emptiness recorded before the write.
        mc3$notifyLightEngine(level, cube, address, position, previousState, requestedState, wasSectionEmpty);
        boolean removedBlockEntity = mc3$removeChangedBlockEntity(
            cube,
            address,
            position,
            previousState,
            requestedState,
            previousBlockEntity,
            flags
        );
        // Removal side effects may replace the block at this position; in that case the write
        // reports false after saving.
        if (!mc3$applyVanillaBlockLifecycle(level, cube, address, position, previousState, requestedState, flags)) {
            if (cube.isDirty()) {
                repository.save(cube);
            }
            cir.setReturnValue(false);
            return;
        }
        BlockState stateAfterOnPlace = cube.getBlockState(address.localX(), address.localY(), address.localZ());
        // onPlace may have changed the block. A block entity is reconciled only while the
        // requested block is still there; otherwise only an earlier removal is reported.
        CubeBlockEntityChange blockEntityChange = stateAfterOnPlace.is(requestedState.getBlock())
            ? mc3$reconcileBlockEntity(level, cube, address, position, requestedState, removedBlockEntity)
            : new CubeBlockEntityChange(null, removedBlockEntity);
        if (cube.isDirty()) {
            repository.save(cube);
        }
        // If onPlace left a different state, neighbour updates and the block broadcast for this
        // write are skipped, but a removed block entity is still announced. The write still counts
        // as successful.
        if (stateAfterOnPlace != requestedState) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && blockEntityChange.removed()) {
                CubeBlockEntityUpdates.sendRemoval(level, address);
            }
            cir.setReturnValue(true);
            return;
        }
        mc3$applyVanillaBlockUpdateEffects(level, address, position, previousState, appliedState, flags, updateLimit);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            if (blockEntityChange.current() != null) {
                CubeBlockEntityUpdates.sendUpdate(level, address, blockEntityChange.current());
            } else if (blockEntityChange.removed()) {
                CubeBlockEntityUpdates.sendRemoval(level, address);
            }
        }
        cir.setReturnValue(true);
    }

    /**
     * Runs at every return of setBlock, so a vanilla write allowed under compatibility access is
     * recorded only when it returned true.
     */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void mc3$trackCompatibilityGenerationWrite(
        BlockPos position,
        BlockState requestedState,
        int flags,
        int updateLimit,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (
            BandGenerationMutationGuard.isCompatibilityLevelAccess()
                && Boolean.TRUE.equals(cir.getReturnValue())
        ) {
            BandGenerationMutationGuard.recordCompatibilityWrite(position);
        }
    }

    /**
     * Lighting is updated only while the vanilla column is loaded. Placing stone in an all-air
     * cube flips emptiness from true to false, which updates the light engine's section status and
     * the chunk source.
     */
    private static void mc3$notifyLightEngine(
        ServerLevel level,
        ResidentCube cube,
        CubeBlockAddress address,
        BlockPos position,
        BlockState previousState,
        BlockState newState,
        boolean wasSectionEmpty
    ) {
        CubePos cubePos = address.cubePos();
        LevelChunk column = level.getChunkSource().getChunkNow(cubePos.x(), cubePos.z());
        if (column == null) {
            return;
        }
        boolean isSectionEmpty = cube.hasOnlyAir();
        if (wasSectionEmpty != isSectionEmpty) {
            level.getChunkSource().getLightEngine().updateSectionStatus(SectionPos.of(position), isSectionEmpty);
            level.getChunkSource().onSectionEmptinessChanged(cubePos.x(), cubePos.y(), cubePos.z(), isSectionEmpty);
        }
        // Skylight sources take local x and z but world y, so the vertical position keeps its full
        // cube-world range.
        if (LightEngine.hasDifferentLightProperties(previousState, newState)) {
            // Install the cube's windowed column sections before vanilla skylight dispatch reads them.
            WindowedColumnSections.installForResident(level, cubePos, cube);
            column.getSkyLightSources().update(column, address.localX(), position.getY(), address.localZ());
            level.getChunkSource().getLightEngine().checkBlock(position);
        }
    }

    /**
     * Returns true only when the cube actually dropped a block entity. Nothing is removed when the
     * block type is unchanged, when the old state had no block entity, or when the new state keeps
     * it.
     */
    private static boolean mc3$removeChangedBlockEntity(
        ResidentCube cube,
        CubeBlockAddress address,
        BlockPos position,
        BlockState previousState,
        BlockState requestedState,
        @Nullable BlockEntity previousBlockEntity,
        int flags
    ) {
        if (previousState.is(requestedState.getBlock()) || !previousState.hasBlockEntity()) {
            return false;
        }
        if (requestedState.shouldChangedStateKeepBlockEntity(previousState)) {
            return false;
        }
        // 0x100: skip block entity side effects
        if (previousBlockEntity != null && (flags & 0x100) == 0) {
            previousBlockEntity.preRemoveSideEffects(position, previousState);
        }
        return cube.removeBlockEntity(address.localX(), address.localY(), address.localZ());
    }

    /**
     * Returns false when removal side effects left a different block at the position, which tells
     * setBlock to stop before onPlace results are used.
     */
    private static boolean mc3$applyVanillaBlockLifecycle(
        ServerLevel level,
        ResidentCube cube,
        CubeBlockAddress address,
        BlockPos position,
        BlockState previousState,
        BlockState requestedState,
        int flags
    ) {
        boolean changedBlock = !previousState.is(requestedState.getBlock());
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (mc3$shouldAffectNeighboursAfterRemoval(changedBlock, requestedState.getBlock() instanceof BaseRailBlock, flags)) {
            previousState.affectNeighborsAfterRemoval(level, position, movedByPiston);
        }
        BlockState stateAfterRemoval = cube.getBlockState(address.localX(), address.localY(), address.localZ());
        if (!stateAfterRemoval.is(requestedState.getBlock())) {
            return false;
        }
        if (mc3$shouldRunOnPlace(flags)) {
            requestedState.onPlace(level, position, previousState, movedByPiston);
        }
        return true;
    }

    /**
     * For example, a rail replaced by another rail state with UPDATE_NEIGHBORS set gives true even
     * though the block type is unchanged. A plain block change without UPDATE_NEIGHBORS or a
     * piston move gives false.
     */
    private static boolean mc3$shouldAffectNeighboursAfterRemoval(boolean changedBlock, boolean rail, int flags) {
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        return (changedBlock || rail)
            && ((flags & Block.UPDATE_NEIGHBORS) != 0 || movedByPiston);
    }

    private static boolean mc3$shouldRunOnPlace(int flags) {
        // 0x200: skip onPlace
        return (flags & 0x200) == 0;
    }

    /**
     * Ensures the cube holds a block entity that fits the applied state. An invalid one is removed
     * and replaced with a fresh one from the EntityBlock. An existing valid one only gets its
     * cached state refreshed. The removed flag accumulates with the earlier removal, so clients
     * learn about either removal.
     */
    private static CubeBlockEntityChange mc3$reconcileBlockEntity(
        ServerLevel level,
        ResidentCube cube,
        CubeBlockAddress address,
        BlockPos position,
        BlockState appliedState,
        boolean removedBlockEntity
    ) {
        boolean removed = removedBlockEntity;
        if (!appliedState.hasBlockEntity()) {
            return new CubeBlockEntityChange(null, removed);
        }
        BlockEntity current = cube.getBlockEntity(address.localX(), address.localY(), address.localZ(), level, false);
        if (current != null && !current.isValidBlockState(appliedState)) {
            removed |= cube.removeBlockEntity(address.localX(), address.localY(), address.localZ());
            current = null;
        }
        if (current == null && appliedState.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(position, appliedState);
            // The new entity counts as current only if the cube accepted it; otherwise current
            // stays null and no update is sent.
            if (created != null && cube.setBlockEntity(address.localX(), address.localY(), address.localZ(), created, level)) {
                current = created;
            }
        } else if (current != null && current.getBlockState() != appliedState) {
            cube.updateBlockEntityState(address.localX(), address.localY(), address.localZ(), appliedState);
        }
        return new CubeBlockEntityChange(current, removed);
    }

    /**
     * Applies vanilla's post-write effects in vanilla order: mark dirty, broadcast, neighbour
     * updates, then shape updates.
     */
    private static void mc3$applyVanillaBlockUpdateEffects(
        ServerLevel level,
        CubeBlockAddress address,
        BlockPos position,
        BlockState previousState,
        BlockState appliedState,
        int flags,
        int updateLimit
    ) {
        level.setBlocksDirty(position, previousState, appliedState);
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            mc3$broadcastCubeBlockUpdate(level, address, position, appliedState);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            level.updateNeighborsAt(position, previousState.getBlock());
            if (appliedState.hasAnalogOutputSignal()) {
                level.updateNeighbourForOutputSignal(position, appliedState.getBlock());
            }
        }
        // Shape updates are skipped when the caller marked the shape as known or the update budget
        // is spent. Each level of recursion lowers the budget by one, so an updateLimit of 1 still
        // runs one round and passes 0 on.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && updateLimit > 0) {
            // Neighbour shape updates must not trigger further neighbour notifications or suppress
            // drops, so those bits are cleared. The client bit stays as the caller set it.
            int neighbourFlags = flags
                & ~Block.UPDATE_NEIGHBORS
                & ~Block.UPDATE_SUPPRESS_DROPS;
            previousState.updateIndirectNeighbourShapes(level, position, neighbourFlags, updateLimit - 1);
            appliedState.updateNeighbourShapes(level, position, neighbourFlags, updateLimit - 1);
            appliedState.updateIndirectNeighbourShapes(level, position, neighbourFlags, updateLimit - 1);
        }
    }

    @Nullable
    private ResidentCube mc3$referencedCube(ServerLevel level, int blockX, int blockY, int blockZ) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return null;
        }
        // An arithmetic shift is floor division by 16, so block -1 maps to cube -1 and block 16 to
        // cube 1.
        int cubeX = blockX >> 4;
        int cubeY = blockY >> 4;
        int cubeZ = blockZ >> 4;
        // One-entry cache of the last looked-up cube position.
        CubeLookup lookup = mc3$lastCubeLookup;
        if (lookup == null || lookup.cubeX() != cubeX || lookup.cubeY() != cubeY || lookup.cubeZ() != cubeZ) {
            lookup = new CubeLookup(cubeX, cubeY, cubeZ, CubePos.of(cubeX, cubeY, cubeZ));
            mc3$lastCubeLookup = lookup;
        }
        ResidentCube cube = repository.getReferencedResidentOrNull(lookup.cubePos());
        // A cube that is not resident is loaded only on the server thread in a loaded column;
        // otherwise null makes the reader see void air or the empty fluid.
        if (cube == null && mc3$demandableColumn(level, cubeX, cubeZ)) {
            cube = repository.demandStoredResidentForSynchronousRead(lookup.cubePos());
        }
        return cube;
    }

    /**
     * Column coordinates equal cube x and z, so hasChunk checks the vanilla column that holds the
     * cube.
     */
    private static boolean mc3$demandableColumn(ServerLevel level, int cubeX, int cubeZ) {
        return level.getServer().isSameThread() && level.hasChunk(cubeX, cubeZ);
    }

    private static void mc3$broadcastCubeBlockUpdate(
        ServerLevel level,
        CubeBlockAddress address,
        BlockPos position,
        BlockState state
    ) {
        ServerChunkCache chunkSource = level.getChunkSource();
        CubePos cubePos = address.cubePos();
        // Ticking columns use vanilla's blockChanged path. Other cubes are sent through the cube
        // payload, so the change still reaches clients when vanilla would not carry it.
        if (chunkSource.isPositionTicking(ChunkPos.pack(cubePos.x(), cubePos.z()))) {
            chunkSource.blockChanged(position);
            return;
        }
        // The registry id travels in the payload. A negative id would leave nothing to send, so it
        // is rejected by throwing.
        int stateId = Block.BLOCK_STATE_REGISTRY.getId(state);
        if (stateId < 0) {
            throw new IllegalStateException("Unregistered block state in cube " + address.cubePos() + ": " + state);
        }

        // Send the change only to players whose tracking of this cube is ready for incremental updates.
        var payload = new CubeBlockUpdatesPayload(
            address.cubePos(),
            List.of(new CubeBlockUpdatesPayload.BlockUpdate(
                CubePos.packLocal(address.localX(), address.localY(), address.localZ()),
                stateId
            ))
        );
        for (ServerPlayer player : level.players()) {
            if (CubeTracker.isReadyForIncrementalUpdates(player, level, address.cubePos())) {
                Mc3Networking.sendCubeBlockUpdates(player, payload);
            }
        }
    }

    /**
     * Returns null under compatibility access as well as for non-cubic or client levels, which
     * makes every hook above fall through to vanilla behaviour.
     */
    @Nullable
    private ServerLevel mc3$cubicServerLevel() {
        Level level = (Level) (Object) this;
        return !BandGenerationMutationGuard.isCompatibilityLevelAccess()
            && level instanceof ServerLevel serverLevel
            && Cubic.isCubic(serverLevel) ? serverLevel : null;
    }

    /**
     * Holds the raw cube coordinates next to the CubePos so a cache hit compares ints without
     * building a new CubePos.
     */
    private record CubeLookup(int cubeX, int cubeY, int cubeZ, CubePos cubePos) {}

    /**
     * current is the block entity to send to clients, or null. removed reports whether any block
     * entity was dropped during this write.
     */
    private record CubeBlockEntityChange(@Nullable BlockEntity current, boolean removed) {}
}
