/*
 * Freezes a server player's tick until the cubes the player is about to move through are ready.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.cube.CubeReadiness;
import dev.mc3.server.PlayerCubeReadiness;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerReadinessMixin {
    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true)
    private void mc3$deferUnreadyPlayerPhysics(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // The box is swept along the current velocity, so readiness covers where the player will
        // go this tick as well as where it stands.
        if (PlayerCubeReadiness.isMovementReady(
            player,
            CubeReadiness.sweptBounds(player.getBoundingBox(), player.getDeltaMovement())
        )) {
            return;
        }
        // Cancelling at head skips the whole of doTick, not just the movement part.
        player.setDeltaMovement(Vec3.ZERO);
        // Hold the player in place without accumulating fall distance while cubes are not ready.
        player.resetFallDistance();
        ci.cancel();
    }
}
