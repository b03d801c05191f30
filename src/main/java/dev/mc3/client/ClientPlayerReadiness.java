package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.api.cube.CubeReadiness;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client predictors that cannot decide using unknown cubes. Movement and
 * interaction predictors are conservative in cubic worlds; non-cubic
 * dimensions are left untouched.
 */
public final class ClientPlayerReadiness {
    /** Margin, in blocks, around boxes whose cubes must be known. */
    public static final double MOVEMENT_HALO = 1d;

    private ClientPlayerReadiness() {
    }

    /**
     * Only movement reaching an unknown cube is reduced; during spawn grace
     * and in non-cubic levels the movement passes through.
     */
    public static Vec3 clampMovement(final LocalPlayer player, final Vec3 movement) {
        if (isInSpawnGrace()) {
            return movement;
        }
        final ClientLevel level = (ClientLevel) player.level();
        if (!CubicClientState.isCubic(level)) {
            return movement;
        }
        return CubeReadiness.clampToKnown(
            player.getBoundingBox(),
            movement,
            MOVEMENT_HALO,
            cube -> isKnown(level, cube)
        );
    }

    /**
     * Only clamps a vehicle the local player controls with local authority;
     * any other vehicle's movement passes through.
     */
    public static Vec3 clampLocalVehicleMovement(final Entity vehicle, final Vec3 movement) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (
            player == null
                || player.getRootVehicle() != vehicle
                || vehicle.getControllingPassenger() != player
                || !vehicle.isLocalInstanceAuthoritative()
        ) {
            return movement;
        }
        final ClientLevel level = (ClientLevel) player.level();
        if (!CubicClientState.isCubic(level)) {
            return movement;
        }
        return CubeReadiness.clampToKnown(
            vehicle.getBoundingBox(),
            movement,
            MOVEMENT_HALO,
            cube -> isKnown(level, cube)
        );
    }

    /**
     * Requires every cube around the player and around the clicked and
     * adjacent blocks to be known.
     */
    public static boolean isInteractionReady(
        final LocalPlayer player,
        final BlockPos clicked,
        final BlockPos adjacent
    ) {
        final ClientLevel level = (ClientLevel) player.level();
        if (!CubicClientState.isCubic(level)) {
            return true;
        }
        final AABB interaction = new AABB(clicked).minmax(new AABB(adjacent)).inflate(MOVEMENT_HALO);
        return CubeReadiness.allCubesKnown(
            player.getBoundingBox().inflate(MOVEMENT_HALO),
            cube -> isKnown(level, cube)
        ) && CubeReadiness.allCubesKnown(interaction, cube -> isKnown(level, cube));
    }

    private static boolean isKnown(final ClientLevel level, final CubePos cube) {
        return ClientCubeCache.hasReceivedCube(level, cube.x(), cube.y(), cube.z());
    }

    // ---- join spawn grace ----

    private static final long SPAWN_GRACE_TICKS = 100;
    private static long spawnGraceTicks = 0;

    public static void onLevelChanged(@Nullable final ClientLevel level) {
        if (CubicClientState.isCubic(level)) {
            onJoin();
        } else {
            clear();
        }
    }

    /** Start the join spawn grace period. */
    public static void onJoin() {
        spawnGraceTicks = SPAWN_GRACE_TICKS;
    }

    /** End the spawn grace period. */
    public static void clear() {
        spawnGraceTicks = 0;
    }

    public static void tick() {
        if (spawnGraceTicks > 0) {
            spawnGraceTicks--;
        }
    }

    private static boolean isInSpawnGrace() {
        return spawnGraceTicks > 0;
    }
}
