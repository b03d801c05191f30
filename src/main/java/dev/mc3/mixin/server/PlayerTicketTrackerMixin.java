/*
 * Reaches the DistanceManager that owns the player ticket tracker, so that a hook on onLevelChange
 * can ask PlayerTicketSuppression about that manager.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.PlayerTicketSuppression;

import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels player-ticket level changes while ticket suppression is active for
 * the owning distance manager.
 */
@Mixin(targets = "net.minecraft.server.level.DistanceManager$PlayerTicketTracker")
public abstract class PlayerTicketTrackerMixin {
    /**
     * The enclosing DistanceManager instance of this inner tracker class.
     */
    @Shadow
    @Final
    private DistanceManager this$0;

    /**
     * The descriptor (JIZZ)V selects the overload that takes a long key, an int level and two
     * booleans; cancelling at head drops the whole level change.
     */
    @Inject(method = "onLevelChange(JIZZ)V", at = @At("HEAD"), cancellable = true)
    private void mc3$suppressPlayerLoadingTicket(
            long key, int level, boolean saw, boolean sees, CallbackInfo ci
    ) {
        if (PlayerTicketSuppression.isSuppressed(this.this$0)) {
            ci.cancel();
        }
    }
}
