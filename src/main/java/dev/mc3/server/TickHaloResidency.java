/*
 * Checks whether every cube overlapping a box around a block position is resident. It clamps the
 * box to the block coordinate range, converts its corners to cube coordinates and tests each cube
 * in the inclusive range with the given predicate.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

public final class TickHaloResidency {
    private TickHaloResidency() {
    }

    /** Checks a block-coordinate tick halo against the exact resident cube set. */
    public static boolean hasResidentTickHalo(final BlockPos position, final int horizontalRadius,
            final int verticalRadius, final Predicate<CubePos> isResident) {
        // Radii are limited to 0 through 8 blocks; anything else is a caller error.
        if (horizontalRadius < 0 || horizontalRadius > 8 || verticalRadius < 0 || verticalRadius > 8) {
            throw new IllegalArgumentException("Tick halo radii must be in 0..8");
        }
        if (!CubePos.isBlockCoordinate(position.getX()) || !CubePos.isBlockCoordinate(position.getY())
                || !CubePos.isBlockCoordinate(position.getZ())) {
            return true; // Positions outside the block coordinate range have no halo to check.
        }
        // Uses long arithmetic so the offsets cannot overflow near the int limits before they are
        // clamped. Example: x 10 with radius 2 gives blocks 8 through 12.
        final int minBlockX = (int) Math.max(CubePos.MIN_BLOCK_COORDINATE, (long) position.getX() - horizontalRadius);
        final int minBlockY = (int) Math.max(CubePos.MIN_BLOCK_COORDINATE, (long) position.getY() - verticalRadius);
        final int minBlockZ = (int) Math.max(CubePos.MIN_BLOCK_COORDINATE, (long) position.getZ() - horizontalRadius);
        final int maxBlockX = (int) Math.min(CubePos.MAX_BLOCK_COORDINATE, (long) position.getX() + horizontalRadius);
        final int maxBlockY = (int) Math.min(CubePos.MAX_BLOCK_COORDINATE, (long) position.getY() + verticalRadius);
        final int maxBlockZ = (int) Math.min(CubePos.MAX_BLOCK_COORDINATE, (long) position.getZ() + horizontalRadius);
        // The clamped corner blocks become the minimum and maximum cubes of the inclusive range
        // that is scanned.
        final var minimum = CubePos.ofBlock(minBlockX, minBlockY, minBlockZ);
        final var maximum = CubePos.ofBlock(maxBlockX, maxBlockY, maxBlockZ);
        for (int cubeX = minimum.x(); cubeX <= maximum.x(); cubeX++) {
            for (int cubeY = minimum.y(); cubeY <= maximum.y(); cubeY++) {
                for (int cubeZ = minimum.z(); cubeZ <= maximum.z(); cubeZ++) {
                    // Stops at the first cube that is not resident; true is returned only if every
                    // cube in the range passes.
                    if (!isResident.test(CubePos.of(cubeX, cubeY, cubeZ))) return false;
                }
            }
        }
        return true;
    }

}
