package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * On cubic server levels, lets a block entity tick only when its cube is a runtime-published
 * resident of the level's cube repository, in addition to the vanilla
 * {@code shouldTickBlocksAt} check.
 */
@Mixin(Level.class)
public abstract class LevelBlockEntityTickAdmissionMixin {

    @Redirect(method = "tickBlockEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;shouldTickBlocksAt(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean mc3$onlyTickReferencedResidentBlockEntity(Level level, BlockPos position) {
        if (!level.shouldTickBlocksAt(position)) {
            return false;
        }
        if (level instanceof ServerLevel serverLevel && Cubic.isCubic(serverLevel)) {
            CubePos cube = CubePos.ofBlock(position.getX(), position.getY(), position.getZ());
            // Don't create a repository here; without one no cube counts as resident.
            LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(serverLevel);
            return repository != null && repository.isRuntimePublishedResident(cube);
        }
        return true;
    }
}
