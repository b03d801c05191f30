package dev.mc3.compat.immersiveportals;

import dev.mc3.Mc3;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Immersive Portals compatibility facade. Centralises the loader check so the rest of
 * the mod can call into a single place.
 */
public final class ImmersivePortalsCompat {
    private ImmersivePortalsCompat() {
    }

    /** Returns {@code true} when the Immersive Portals mod is loaded. */
    public static boolean isPresent() {
        return FabricLoader.getInstance().isModLoaded("immersive_portals");
    }

    /**
     * Logs a warning when IP is present so users get a clear diagnostic if portals
     * misbehave in cubic levels.
     */
    public static void init() {
        if (isPresent()) {
            Mc3.LOGGER.warn("Immersive Portals detected. MC³ is IP-safe by design, but IP has "
                + "no 26.x-aware integration yet; report any issues with cubic levels alongside "
                + "portals.");
        }
    }
}
