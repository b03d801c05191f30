/*
 * Finds spawn-safe surfaces and checks block ranges using only cubes that the level's cube
 * repository marks as referenced residents. Block reads go through referencedState, which yields
 * empty for any position whose cube is not referenced, resident and loaded. findSurfaceY searches
 * outward from an anchor height for a non-opaque block resting on an opaque one, and unreadable
 * blocks never count. hasReferencedResidentRange converts a block box to cube coordinates and
 * requires every covered cube to pass the same residency check.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CubicSpawnerSafety {

    private CubicSpawnerSafety() {

    }

    /**
     * Returns empty for a negative radius or an out-of-range column rather than throwing; opacity
     * comes from the heightmap type's predicate.
     */
    public static OptionalInt findLocalSurfaceY(
            ServerLevel level,
            Heightmap.Types type,
            int blockX,
            int blockZ,
            int anchorY,
            int verticalRadius
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(type, "type");

        if (verticalRadius < 0 || !CubePos.isBlockCoordinate(blockX) || !CubePos.isBlockCoordinate(blockZ)) {
            return OptionalInt.empty();
        }

        return findSurfaceY(
                anchorY,
                verticalRadius,
                y -> referencedState(level, blockX, y, blockZ),
                type.isOpaque()
        );
    }

    /**
     * Both corners are inclusive; an inverted or out-of-range box, or a level without a
     * repository, answers false.
     */
    public static boolean hasReferencedResidentRange(
            ServerLevel level,
            int minBlockX,
            int minBlockY,
            int minBlockZ,
            int maxBlockX,
            int maxBlockY,
            int maxBlockZ
    ) {
        Objects.requireNonNull(level, "level");

        if (minBlockX > maxBlockX
                || minBlockY > maxBlockY
                || minBlockZ > maxBlockZ
                || !CubePos.isBlockCoordinate(minBlockX)
                || !CubePos.isBlockCoordinate(minBlockY)
                || !CubePos.isBlockCoordinate(minBlockZ)
                || !CubePos.isBlockCoordinate(maxBlockX)
                || !CubePos.isBlockCoordinate(maxBlockY)
                || !CubePos.isBlockCoordinate(maxBlockZ)) {
            return false;
        }

        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return false;
        }

        // Arithmetic shift floor-divides by 16, so block -1 maps to cube -1 and block 15 maps to
        // cube 0.
        int minCubeX = minBlockX >> 4;
        int minCubeY = minBlockY >> 4;
        int minCubeZ = minBlockZ >> 4;
        int maxCubeX = maxBlockX >> 4;
        int maxCubeY = maxBlockY >> 4;
        int maxCubeZ = maxBlockZ >> 4;

        for (int cubeX = minCubeX; cubeX <= maxCubeX; cubeX++) {
            for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
                for (int cubeZ = minCubeZ; cubeZ <= maxCubeZ; cubeZ++) {
                    // Stops at the first cube that fails, so a partly referenced range is rejected
                    // without checking the rest.
                    if (!repository.isReferencedResident(CubePos.of(cubeX, cubeY, cubeZ))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Probes the anchor, then anchor+1, anchor-1, anchor+2 and so on up to the radius, so the
     * nearest match wins and above wins a tie. Example: anchor 64 with surfaces at 62 and 66
     * returns 66 only if no surface is at 63 or 65.
     */
    static OptionalInt findSurfaceY(
            int anchorY,
            int verticalRadius,
            IntFunction<Optional<BlockState>> stateAtY,
            Predicate<BlockState> opaque
    ) {
        Objects.requireNonNull(stateAtY, "stateAtY");
        Objects.requireNonNull(opaque, "opaque");

        if (verticalRadius < 0) {
            throw new IllegalArgumentException("verticalRadius must not be negative");
        }

        // Search outward from the anchor, checking above before below at each distance
        for (int distance = 0; distance <= verticalRadius; distance++) {
            // Long arithmetic keeps candidates near the int limits from wrapping, and out-of-range
            // heights are skipped while the search continues on the other side.
            long above = (long) anchorY + distance;
            if (above <= CubePos.MAX_BLOCK_COORDINATE && isSurface((int) above, stateAtY, opaque)) {
                return OptionalInt.of((int) above);
            }

            // At distance zero above and below are the same height, so the anchor is probed once.
            if (distance == 0) {
                continue;
            }

            long below = (long) anchorY - distance;
            if (below >= CubePos.MIN_BLOCK_COORDINATE && isSurface((int) below, stateAtY, opaque)) {
                return OptionalInt.of((int) below);
            }
        }

        return OptionalInt.empty();
    }

    private static boolean isSurface(
            int candidateY,
            IntFunction<Optional<BlockState>> stateAtY,
            Predicate<BlockState> opaque
    ) {
        // The lowest legal height has no block beneath it to stand on, so it is rejected before
        // any lookup.
        if (candidateY <= CubePos.MIN_BLOCK_COORDINATE) {
            return false;
        }

        Optional<BlockState> candidate = stateAtY.apply(candidateY);
        Optional<BlockState> below = stateAtY.apply(candidateY - 1);

        // Both blocks must be readable; an empty read at either height means not a surface, so
        // unloaded data never produces a spawn height.
        return candidate.isPresent()
                && below.isPresent()
                && !opaque.test(candidate.get())
                && opaque.test(below.get());
    }

    private static Optional<BlockState> referencedState(ServerLevel level, int blockX, int blockY, int blockZ) {
        if (!CubePos.isBlockCoordinate(blockX)
                || !CubePos.isBlockCoordinate(blockY)
                || !CubePos.isBlockCoordinate(blockZ)) {
            return Optional.empty();
        }

        CubeBlockAddress address = CubeBlockAddress.of(blockX, blockY, blockZ);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);

        if (repository == null) {
            return Optional.empty();
        }

        // Loaded but unreferenced cubes are treated the same as missing ones.
        if (!repository.isReferencedResident(address.cubePos())) {
            return Optional.empty();
        }

        return repository.getIfLoaded(address.cubePos())
                .map(cube -> cube.getBlockState(address.localX(), address.localY(), address.localZ()));
    }

}
