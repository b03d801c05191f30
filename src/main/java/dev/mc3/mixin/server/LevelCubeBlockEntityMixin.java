/*
 * Routes block entity lookup, placement, removal and change notices on a cubic server level to the
 * resident cube that holds the position, instead of vanilla chunk storage. Each hook resolves the
 * level through the private helper, which returns null during compatibility level access, for
 * non-server levels and for non-cubic levels; a null lets the vanilla method run. Otherwise the
 * three write hooks cancel vanilla and act only on the server thread for legal addresses. After a
 * change they save the cube and send clients an update or removal. During compatibility access the
 * write hooks let vanilla run unless the guard refuses the position.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubeBlockAddress;
import dev.mc3.server.CubeBlockEntityUpdates;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelCubeBlockEntityMixin {
    @Inject(method = "getBlockEntity", at = @At("HEAD"), cancellable = true)
    private void mc3$getCubeBlockEntity(BlockPos position, CallbackInfoReturnable<BlockEntity> cir) {
        ServerLevel level = mc3$cubicBlockEntityServerLevel();
        if (level == null) {
            return;
        }
        // Illegal positions and calls off the server thread get null rather than falling back to
        // the vanilla lookup.
        if (!CubeBlockAddress.isLegal(position) || !level.getServer().isSameThread()) {
            cir.setReturnValue(null);
            return;
        }
        CubeBlockAddress address = CubeBlockAddress.of(position);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        // A missing repository or a null from the resident lookup both end in a null result.
        ResidentCube cube = repository == null ? null : repository.getReferencedResidentOrNull(address.cubePos());
        if (cube == null) {
            cir.setReturnValue(null);
            return;
        }
        BlockEntity blockEntity = cube.getBlockEntity(address.localX(), address.localY(), address.localZ(), level, true);
        // The lookup can leave the cube dirty, so it is saved here before the entity is returned.
        if (cube.isDirty()) {
            repository.save(cube);
        }
        cir.setReturnValue(blockEntity);
    }

    @Inject(method = "setBlockEntity", at = @At("HEAD"), cancellable = true)
    private void mc3$setCubeBlockEntity(BlockEntity blockEntity, CallbackInfo ci) {
        // During compatibility access vanilla placement proceeds, and the call is dropped only
        // when the guard refuses this position.
        if (BandGenerationMutationGuard.isCompatibilityLevelAccess()) {
            if (!BandGenerationMutationGuard.canCompatibilityWrite(blockEntity.getBlockPos())) {
                ci.cancel();
            }
            return;
        }
        ServerLevel level = mc3$cubicBlockEntityServerLevel();
        if (level == null) {
            return;
        }
        // Vanilla is cancelled before the legality and thread checks, so a rejected placement on a
        // cubic level is dropped rather than stored in chunk storage.
        ci.cancel();
        BlockPos position = blockEntity.getBlockPos();
        if (!CubeBlockAddress.isLegal(position) || !level.getServer().isSameThread()) {
            return;
        }
        CubeBlockAddress address = CubeBlockAddress.of(position);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null ? null : repository.getReferencedResidentOrNull(address.cubePos());
        // Placement is only accepted for a resident cube; otherwise this is a no-op.
        if (cube != null && cube.setBlockEntity(address.localX(), address.localY(), address.localZ(), blockEntity, level)) {
            // Saving and the client update happen only when the cube reports that it accepted the
            // entity.
            repository.save(cube);
            CubeBlockEntityUpdates.sendUpdate(level, address, blockEntity);
        }
    }

    @Inject(method = "removeBlockEntity", at = @At("HEAD"), cancellable = true)
    private void mc3$removeCubeBlockEntity(BlockPos position, CallbackInfo ci) {
        // Same compatibility rule as placement: vanilla removal runs unless the guard refuses the
        // position.
        if (BandGenerationMutationGuard.isCompatibilityLevelAccess()) {
            if (!BandGenerationMutationGuard.canCompatibilityWrite(position)) {
                ci.cancel();
            }
            return;
        }
        ServerLevel level = mc3$cubicBlockEntityServerLevel();
        if (level == null) {
            return;
        }
        // Cancelled first so that illegal or off-thread removals on a cubic level do nothing at
        // all.
        ci.cancel();
        if (!CubeBlockAddress.isLegal(position) || !level.getServer().isSameThread()) {
            return;
        }
        CubeBlockAddress address = CubeBlockAddress.of(position);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null ? null : repository.getReferencedResidentOrNull(address.cubePos());
        // The cube is saved and clients told of the removal only when the cube reports that an
        // entity was removed.
        if (cube != null && cube.removeBlockEntity(address.localX(), address.localY(), address.localZ())) {
            repository.save(cube);
            CubeBlockEntityUpdates.sendRemoval(level, address);
        }
    }

    @Inject(method = "blockEntityChanged", at = @At("HEAD"), cancellable = true)
    private void mc3$cubeBlockEntityChanged(BlockPos position, CallbackInfo ci) {
        // Same compatibility rule as placement and removal, applied to change notices.
        if (BandGenerationMutationGuard.isCompatibilityLevelAccess()) {
            if (!BandGenerationMutationGuard.canCompatibilityWrite(position)) {
                ci.cancel();
            }
            return;
        }
        ServerLevel level = mc3$cubicBlockEntityServerLevel();
        if (level == null) {
            return;
        }
        ci.cancel();
        if (!CubeBlockAddress.isLegal(position) || !level.getServer().isSameThread()) {
            return;
        }
        CubeBlockAddress address = CubeBlockAddress.of(position);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null ? null : repository.getReferencedResidentOrNull(address.cubePos());
        // A false from markBlockEntityDirty means nothing was marked, so no save or packet
        // follows.
        if (cube == null || !cube.markBlockEntityDirty(address.localX(), address.localY(), address.localZ())) {
            return;
        }

        // The entity is read with false after marking; the save happens either way, but the client
        // update needs a non-null entity.
        BlockEntity blockEntity = cube.getBlockEntity(address.localX(), address.localY(), address.localZ(), level, false);
        repository.save(cube);
        if (blockEntity != null) {
            CubeBlockEntityUpdates.sendUpdate(level, address, blockEntity);
        }
    }

    @Nullable
    private ServerLevel mc3$cubicBlockEntityServerLevel() {
        // The double cast through Object lets the mixin class treat itself as the Level it is
        // applied to.
        Level level = (Level) (Object) this;
        return !BandGenerationMutationGuard.isCompatibilityLevelAccess()
            && level instanceof ServerLevel serverLevel
            && Cubic.isCubic(serverLevel) ? serverLevel : null;
    }
}
