/*
 * Adjusts player spawn placement for cubic levels. fixupSpawnHeight is replaced by a downward scan
 * through the spawn column that starts just above a capped MOTION_BLOCKING height.
 * getLevelRespawnPos has its block reads routed through the column chunk and its MOTION_BLOCKING
 * height capped the same way. The cap comes from the level's LayeredChunkGenerator; without one,
 * or outside cubic server levels, heights pass through unchanged.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.PlayerSpawnFinder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerSpawnFinder.class)
public abstract class PlayerSpawnFinderMixin {
    @Inject(method = "fixupSpawnHeight", at = @At("HEAD"), cancellable = true)
    private static void mc3$fixCompatibilitySpawnHeight(
            CollisionGetter level,
            BlockPos spawnPosition,
            CallbackInfoReturnable<Vec3> callback
    ) {
        if (!(level instanceof ServerLevel serverLevel) || !Cubic.isCubic(serverLevel)) {
            return;
        }

        LevelChunk chunk = serverLevel.getChunk(
                SectionPos.blockToSectionCoord(spawnPosition.getX()),
                SectionPos.blockToSectionCoord(spawnPosition.getZ())
        );
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Masking gives the 0 to 15 offset inside the column, including for negative coordinates:
        // x = -3 gives 13, its place in chunk -1.
        int localX = spawnPosition.getX() & 15;
        int localZ = spawnPosition.getZ() & 15;
        int topY = mc3$capSpawnSearchTop(
                serverLevel,
                chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, localX, localZ)
        );

        // The scan starts one above the capped top and returns at the first block with a collision
        // shape, placing the spawn on the block above it; for a solid block at y 64 the result is
        // the bottom centre of (x, 65, z).
        for (int y = topY + 1; y >= chunk.getMinY(); y--) {
            cursor.set(spawnPosition.getX(), y, spawnPosition.getZ());
            BlockState state = chunk.getBlockState(cursor);
            // Reaching any fluid ends the scan without a result, so the spawn falls back to the
            // surface height below.
            if (!state.getFluidState().isEmpty()) {
                break;
            }
            if (!state.getCollisionShape(serverLevel, cursor).isEmpty()) {
                callback.setReturnValue(Vec3.atBottomCenterOf(cursor.above()));
                return;
            }
        }

        // The fallback is one above the WORLD_SURFACE height, but never lower than one above the
        // chunk's minimum Y.
        int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
        callback.setReturnValue(Vec3.atBottomCenterOf(new BlockPos(
                spawnPosition.getX(),
                Math.max(surfaceY + 1, chunk.getMinY() + 1),
                spawnPosition.getZ()
        )));
    }

    /**
     * Outside cubic levels the normal level read is kept; in cubic levels the block is read from
     * the column chunk at the position's section coordinates.
     */
    @Redirect(
            method = "getLevelRespawnPos",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"
            )
    )
    private static BlockState mc3$readCompatibilitySpawnTerrain(ServerLevel level, BlockPos position) {
        if (!Cubic.isCubic(level)) {
            return level.getBlockState(position);
        }
        return level.getChunk(
                SectionPos.blockToSectionCoord(position.getX()),
                SectionPos.blockToSectionCoord(position.getZ())
        ).getBlockState(position);
    }

    /**
     * Only MOTION_BLOCKING heights are capped, and other heightmap types are returned as read. The
     * trailing level, x and z parameters are captured from getLevelRespawnPos's own arguments.
     */
    @Redirect(
            method = "getLevelRespawnPos",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunk;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"
            )
    )
    private static int mc3$capRespawnSearchTop(
            LevelChunk chunk,
            Heightmap.Types type,
            int localX,
            int localZ,
            ServerLevel level,
            int x,
            int z
    ) {
        int topY = chunk.getHeight(type, localX, localZ);
        if (type != Heightmap.Types.MOTION_BLOCKING) {
            return topY;
        }
        return mc3$capSpawnSearchTop(level, topY);
    }

    /**
     * Both spawn paths use this method, so fixupSpawnHeight and getLevelRespawnPos start their
     * searches from the same capped top.
     */
    private static int mc3$capSpawnSearchTop(Level level, int topY) {
        if (!Cubic.isCubic(level)
                || !(level instanceof ServerLevel serverLevel)
                || !(serverLevel.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
            return topY;
        }
        return layered.capSpawnSearchTop(topY);
    }
}
