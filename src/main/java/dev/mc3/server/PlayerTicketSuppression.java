/*
 * Decides whether player loading tickets are suppressed: a level qualifies only when it is cubic
 * and the halo-generation config flag is set, while a distance manager reports its own stored
 * state through Marker.
 */
package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;

/** Player-ticket suppression policy for cubic levels. */
public final class PlayerTicketSuppression {
    private PlayerTicketSuppression() {
    }

    /**
     * Both flags must hold; a cubic level with the flag off yields false.
     */
    public static boolean shouldSuppress(boolean cubicLevel, boolean configured) {
        return cubicLevel && configured;
    }

    public static boolean shouldSuppress(ServerLevel level) {
        // Reads the current config on each call rather than caching it.
        return shouldSuppress(Cubic.isCubic(level), Mc3Config.get().suppressHaloColumnGeneration);
    }

    public static boolean isSuppressed(DistanceManager distanceManager) {
        // Throws ClassCastException if this distance manager does not implement Marker.
        return ((Marker) distanceManager).mc3$suppressesPlayerLoadingTickets();
    }

    /** Mixin-added suppression marker on the distance manager. */
    public interface Marker {
        boolean mc3$suppressesPlayerLoadingTickets();

        void mc3$setSuppressPlayerLoadingTickets(boolean suppress);
    }
}
