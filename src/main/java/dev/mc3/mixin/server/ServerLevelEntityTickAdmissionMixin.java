/*
 * Stops non-player entities from ticking on a cubic server level until every cube around them is
 * resident. Both injections cancel the tick at method head when mc3$canTickEntity refuses. That
 * check floors the entity's box, grown by one block, into a range of cubes and caps the range's
 * size. It then asks the level's LevelCubeRepository whether each cube in that range is published.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelEntityTickAdmissionMixin {
    /**
     * Each axis of the cube range may span at most this many cubes.
     */
    @Unique private static final int MC3_MAX_ENTITY_HALO_AXIS_CUBES = 4;
    /**
     * Caps the total cube count separately, so a 4x4x4 range of 64 cubes is refused even though
     * each axis is within its limit.
     */
    @Unique private static final long MC3_MAX_ENTITY_HALO_CUBES = 32L;

    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void mc3$deferUnresidentEntity(Entity entity, CallbackInfo ci) {
        // Players are never held back here; a cancelled entity just skips this tick and is tried
        // again on the next one.
        if (!(entity instanceof ServerPlayer) && !mc3$canTickEntity((ServerLevel) (Object) this, entity)) {
            ci.cancel();
        }
    }

    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void mc3$deferUnresidentPassenger(Entity vehicle, Entity passenger, CallbackInfo ci) {
        if (passenger instanceof ServerPlayer) {
            return;
        }
        ServerLevel level = (ServerLevel) (Object) this;
        // A ridden entity ticks only when both it and its vehicle sit in resident cubes.
        if (!mc3$canTickEntity(level, passenger) || !mc3$canTickEntity(level, vehicle)) {
            ci.cancel();
        }
    }

    /**
     * Returns true at once for non-cubic levels and for players. Returns false when the grown box
     * leaves the valid block range, the cube range is too large, or the repository is absent.
     */
    private static boolean mc3$canTickEntity(ServerLevel level, Entity entity) {
        if (!Cubic.isCubic(level) || entity instanceof ServerPlayer) {
            return true;
        }
        // The one-block margin also covers cubes the entity touches at its edges: a box from x 0.3
        // to 0.9 becomes -0.7 to 1.9, which floors to blocks -1 through 1.
        AABB bounds = entity.getBoundingBox().inflate(1.0);
        int minX = Mth.floor(bounds.minX);
        int minY = Mth.floor(bounds.minY);
        int minZ = Mth.floor(bounds.minZ);
        int maxX = Mth.floor(bounds.maxX);
        int maxY = Mth.floor(bounds.maxY);
        int maxZ = Mth.floor(bounds.maxZ);
        // Coordinates outside the valid block range are refused before they reach CubePos.ofBlock.
        if (!CubePos.isBlockCoordinate(minX)
            || !CubePos.isBlockCoordinate(minY)
            || !CubePos.isBlockCoordinate(minZ)
            || !CubePos.isBlockCoordinate(maxX)
            || !CubePos.isBlockCoordinate(maxY)
            || !CubePos.isBlockCoordinate(maxZ)) {
            return false;
        }
        CubePos minimum = CubePos.ofBlock(minX, minY, minZ);
        CubePos maximum = CubePos.ofBlock(maxX, maxY, maxZ);
        // Keeps the resident scan below to at most 32 lookups.
        if (!mc3$isBoundedEntityHalo(minimum, maximum)) {
            return false;
        }
        // A level with no repository yet counts as not ready, not as unrestricted.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return false;
        }
        // A single missing cube defers the entity.
        for (int cubeX = minimum.x(); cubeX <= maximum.x(); cubeX++) {
            for (int cubeY = minimum.y(); cubeY <= maximum.y(); cubeY++) {
                for (int cubeZ = minimum.z(); cubeZ <= maximum.z(); cubeZ++) {
                    CubePos cube = CubePos.of(cubeX, cubeY, cubeZ);
                    if (!repository.isRuntimePublishedResident(cube)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Unique
    private static boolean mc3$isBoundedEntityHalo(CubePos minimum, CubePos maximum) {
        // Spans use long math so that the subtraction and the product cannot overflow int. A span
        // of zero or less means maximum lies below minimum and is refused.
        long spanX = (long) maximum.x() - minimum.x() + 1L;
        long spanY = (long) maximum.y() - minimum.y() + 1L;
        long spanZ = (long) maximum.z() - minimum.z() + 1L;
        return spanX > 0L
            && spanY > 0L
            && spanZ > 0L
            && spanX <= MC3_MAX_ENTITY_HALO_AXIS_CUBES
            && spanY <= MC3_MAX_ENTITY_HALO_AXIS_CUBES
            && spanZ <= MC3_MAX_ENTITY_HALO_AXIS_CUBES
            && spanX * spanY * spanZ <= MC3_MAX_ENTITY_HALO_CUBES;
    }
}
