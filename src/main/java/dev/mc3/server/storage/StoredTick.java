/*
 * Holds one scheduled tick for a cube and validates it in the compact constructor, so every
 * instance has a non-null type and priority and a position within 12 bits. The factory packs the
 * coordinates through CubePos, and the accessors unpack them the same way.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.ticks.TickPriority;

/**
 * One block or fluid tick stored inside a cube. The local position is the packed 4-bit x/y/z
 * block layout within the cube.
 */
public record StoredTick(Identifier type, short localPosition, long triggerTick,
                         TickPriority priority, long subTickOrder) {
    public StoredTick {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(priority, "priority");
        requirePackedLocal(localPosition);
    }

    /**
     * The packed short still goes through the constructor check, so any value that needs more than
     * 12 bits is rejected there.
     */
    public static StoredTick of(Identifier type, int localX, int localY, int localZ,
            long triggerTick, TickPriority priority, long subTickOrder) {
        return new StoredTick(type, CubePos.packLocal(localX, localY, localZ), triggerTick, priority,
                subTickOrder);
    }

    public int localX() {
        return CubePos.localX(localPosition);
    }

    public int localY() {
        return CubePos.localY(localPosition);
    }

    public int localZ() {
        return CubePos.localZ(localPosition);
    }

    private static void requirePackedLocal(short localPosition) {
        // Reading the short as unsigned makes negative values fail too: -1 becomes 65535, which
        // exceeds 4095.
        int unsigned = Short.toUnsignedInt(localPosition);
        if (unsigned > 4095) {
            throw new IllegalArgumentException("Cube-local tick position uses more than 12 bits: "
                    + unsigned);
        }
    }
}
