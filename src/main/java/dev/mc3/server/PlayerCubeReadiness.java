package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubeReadiness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** Server-side cube readiness checks for local player actions. */
public final class PlayerCubeReadiness {
    /** Slack, in blocks, added around the checked bounds. */
    public static final double MOVEMENT_HALO = 1.0;

    private PlayerCubeReadiness() {
    }

    /** Whether every cube touched by {@code sweptBounds}, widened by {@link #MOVEMENT_HALO}, is resident and streamed to the player. */
    public static boolean isMovementReady(ServerPlayer player, AABB sweptBounds) {
        ServerLevel level = player.level();
        if (!Cubic.isCubic(level)) return true;
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        CubeSender sender = CubeTracker.sender(player);
        return repository != null
                && CubeReadiness.allCubesKnown(sweptBounds.inflate(MOVEMENT_HALO),
                cube -> repository.isReferencedResident(cube) && sender.hasPayload(cube));
    }

    /** Whether the cubes around the player and around the clicked and adjacent blocks are resident and sent to the player. */
    public static boolean isInteractionReady(ServerPlayer player, BlockPos clicked, BlockPos adjacent) {
        ServerLevel level = player.level();
        if (!Cubic.isCubic(level)) return true;
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        CubeSender sender = CubeTracker.sender(player);
        if (repository == null || !CubeReadiness.allCubesKnown(player.getBoundingBox().inflate(MOVEMENT_HALO),
                cube -> repository.isReferencedResident(cube) && sender.hasSent(cube))) {
            return false;
        }
        AABB interaction = new AABB(clicked).minmax(new AABB(adjacent)).inflate(MOVEMENT_HALO);
        return CubeReadiness.allCubesKnown(interaction,
                cube -> repository.isReferencedResident(cube) && sender.hasSent(cube));
    }
}
