/*
 * Sends single block-entity changes within a cube to players. sendUpdate builds a payload from the
 * block entity's registry key and update tag, and sendRemoval builds a removal payload for the
 * same kind of address. Both reach only the players in the level that CubeTracker reports as ready
 * for incremental updates for that cube.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CubeBlockEntityUpdates {
    private CubeBlockEntityUpdates() {
    }

    public static void sendUpdate(
            ServerLevel level,
            CubeBlockAddress address,
            BlockEntity blockEntity
    ) {
        // An unregistered type fails here with the block position in the message, instead of a
        // null key being sent.
        var type = Objects.requireNonNull(
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()),
                () -> "Unregistered block-entity type at " + blockEntity.getBlockPos()
        );
        var data = blockEntity.getUpdateTag(level.registryAccess());
        send(level, address.cubePos(), new CubeBlockEntityUpdatePayload(
                address.cubePos(),
                CubePos.packLocal(address.localX(), address.localY(), address.localZ()),
                type,
                data
        ));
    }

    public static void sendRemoval(ServerLevel level, CubeBlockAddress address) {
        send(level, address.cubePos(), CubeBlockEntityUpdatePayload.removal(
                address.cubePos(),
                CubePos.packLocal(address.localX(), address.localY(), address.localZ())
        ));
    }

    private static void send(
            ServerLevel level,
            CubePos cube,
            CubeBlockEntityUpdatePayload payload
    ) {
        // Every player in the level is checked; players that are not yet ready for this cube get
        // nothing from this call.
        for (var player : level.players()) {
            if (CubeTracker.isReadyForIncrementalUpdates(player, level, cube)) {
                Mc3Networking.sendCubeBlockEntityUpdate(player, payload);
            }
        }
    }
}
