/*
 * Splits absolute block coordinates into a cube identity plus 0..15 local offsets, and rejects any
 * out-of-range local offset at construction.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** A cube identity plus one local coordinate; every component is exact and integer typed. */
public record CubeBlockAddress(CubePos cubePos, int localX, int localY, int localZ) {

    /**
     * Every instance, however built, is guaranteed local components in 0..15.
     */
    public CubeBlockAddress {
        Objects.requireNonNull(cubePos, "cubePos");
        requireLocal(localX, "x");
        requireLocal(localY, "y");
        requireLocal(localZ, "z");
    }

    public static CubeBlockAddress of(BlockPos position) {
        Objects.requireNonNull(position, "position");
        return of(position.getX(), position.getY(), position.getZ());
    }

    public static CubeBlockAddress of(int blockX, int blockY, int blockZ) {
        // Masking keeps the low four bits, which stays in 0..15 even for negatives: block -1 gives
        // local 15, and block 17 gives local 1.
        return new CubeBlockAddress(CubePos.ofBlock(blockX, blockY, blockZ), blockX & 0x0f, blockY & 0x0f, blockZ & 0x0f);
    }

    /** Side-effect-free finite legality check, including {@code null}. */
    public static boolean isLegal(BlockPos position) {
        // Null yields false instead of throwing, and each axis must pass
        // CubePos.isBlockCoordinate.
        return position != null
                && CubePos.isBlockCoordinate(position.getX())
                && CubePos.isBlockCoordinate(position.getY())
                && CubePos.isBlockCoordinate(position.getZ());
    }

    private static void requireLocal(int coordinate, String axis) {
        if (coordinate < 0 || coordinate >= 16) {
            throw new IllegalArgumentException("Cube-local " + axis + " must be in 0..15, got " + coordinate);
        }
    }
}
