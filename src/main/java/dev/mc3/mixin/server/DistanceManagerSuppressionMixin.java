package dev.mc3.mixin.server;

import dev.mc3.server.PlayerTicketSuppression;

import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the flag that tells whether player-loading tickets are suppressed for this distance
 * manager.
 */
@Mixin(DistanceManager.class)
public abstract class DistanceManagerSuppressionMixin implements PlayerTicketSuppression.Marker {

    @Unique private boolean mc3$suppressPlayerLoadingTickets;

    @Override
    public boolean mc3$suppressesPlayerLoadingTickets() {
        return mc3$suppressPlayerLoadingTickets;
    }

    @Override
    public void mc3$setSuppressPlayerLoadingTickets(boolean suppress) {
        mc3$suppressPlayerLoadingTickets = suppress;
    }
}
