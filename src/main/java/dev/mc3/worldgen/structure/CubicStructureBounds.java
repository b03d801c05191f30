/*
 * Holds the inclusive block bounds of a structure start, maps them to ranges of chunk columns, and
 * tests whether they overlap a cube.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Immutable block-space bounds of a structure start, inclusive on every axis.
 */
public record CubicStructureBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public CubicStructureBounds {
        // Equal minimum and maximum are allowed, giving a box one block thick.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Structure bounds minimum must not exceed maximum: "
                    + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ);
        }
    }

    public static CubicStructureBounds from(BoundingBox box) {
        Objects.requireNonNull(box, "box");
        return new CubicStructureBounds(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    public int minCubeX() {
        // The arithmetic shift rounds toward negative infinity, so -1 maps to column -1, and 0
        // through 15 map to column 0.
        return minX >> 4;
    }

    public int maxCubeX() {
        return maxX >> 4;
    }

    public int minCubeZ() {
        return minZ >> 4;
    }

    public int maxCubeZ() {
        return maxZ >> 4;
    }

    public boolean intersects(CubePos cube) {
        Objects.requireNonNull(cube, "cube");
        int cubeMinX = cube.x() << 4;
        int cubeMinZ = cube.z() << 4;
        // A cube spans 16 blocks on each horizontal axis, from x<<4 to x<<4+15. For example, cube
        // x=2 covers 32..47, so a box from 40 to 60 overlaps it.
        return minX <= cubeMinX + 15 && maxX >= cubeMinX
                && minY <= cube.maxBlockY() && maxY >= cube.minBlockY()
                && minZ <= cubeMinZ + 15 && maxZ >= cubeMinZ;
    }
}
