/*
 * Records once whether BlueMap is loaded, maps block states to registry ID strings, throttles
 * redirect-failure warnings to one per interval, and reads 4-bit light values from packed nibble
 * arrays; init must run before isEnabled can report true.
 */
package dev.mc3.compat.bluemap;

import dev.mc3.Mc3;

import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side compatibility check for BlueMap.
 * Detects whether BlueMap is present and provides helpers for reading cube data.
 */
public final class BlueMapCompat {
    /**
     * Ten seconds, expressed in nanoseconds.
     */
    private static final long REDIRECT_FAILURE_LOG_INTERVAL_NANOS = 10_000_000_000L;
    private static volatile boolean enabled = false;
    /**
     * Starts two intervals in the past so the first failure is logged at once.
     */
    private static final AtomicLong lastRedirectFailureLogNanos =
            new AtomicLong(System.nanoTime() - REDIRECT_FAILURE_LOG_INTERVAL_NANOS * 2);

    private BlueMapCompat() {}

    public static void init() {
        // Once enabled, later calls do nothing; while BlueMap is absent, each call checks again.
        if (enabled) return;
        if (FabricLoader.getInstance().isModLoaded("bluemap")) {
            enabled = true;
            Mc3.LOGGER.info("BlueMap detected: MC³ cube data will be available to BlueMap");
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the block ID used as BlueMap's block state ID.
     */
    public static String getBlockStateId(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null ? id.toString() : "minecraft:air";
    }

    public static void logRedirectFailure(Throwable cause) {
        long now = System.nanoTime();
        long last = lastRedirectFailureLogNanos.get();
        // Only the thread whose compareAndSet wins logs, so racing failures produce one warning
        // per interval.
        if (now - last >= REDIRECT_FAILURE_LOG_INTERVAL_NANOS
                && lastRedirectFailureLogNanos.compareAndSet(last, now)) {
            Mc3.LOGGER.warn("BlueMap cube redirect failed; serving BlueMap's vanilla chunk view", cause);
        }
    }

    static int lightNibble(byte[] light, int x, int y, int z) {
        if (light == null) return 0;
        // Index is y*256 + z*16 + x with two nibbles per byte; for x=3, y=0, z=0, index 3 reads
        // the high nibble of byte 1.
        int index = (y << 8) | (z << 4) | x;
        int byteIndex = index >> 1;
        // Null or short arrays read as light level 0.
        if (byteIndex >= light.length) return 0;
        int packed = light[byteIndex];
        // Masking with 0x0F keeps the result in 0..15 even when the byte is negative.
        return (index & 1) == 0 ? packed & 0x0F : (packed >> 4) & 0x0F;
    }

    /** Resolved cubic level context for a column viewed through BlueMap. */
    public record CubicLevelResolution(MinecraftServer server, ServerLevel level) {}
}
