/*
 * Chooses spawn heights for natural mob spawning in cubic levels and checks that a spot lies in
 * loaded, referenced resident cubes. randomPosition goes through the non-spectator players tracked
 * in this dimension and picks, uniformly at random, one whose cube tracking view covers the chunk
 * column. It clamps that player's range to a vertical window. It then asks randomResidentY for a
 * block Y among blocks whose cube and vertical cube neighbours are resident. Whenever no candidate
 * qualifies, the level's minimum Y is used. The other checks read the level's LevelCubeRepository,
 * and they fail when it is absent.
 */
package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.OptionalInt;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jspecify.annotations.Nullable;

public final class CubicNaturalSpawning {

    /**
     * Vertical reach in blocks above and below the player's Y that the spawn window may cover.
     */
    private static final int MAX_PLAYER_DISTANCE = 128;

    private CubicNaturalSpawning() {

    }

    /**
     * Returns null only for non-cubic levels. Otherwise X and Z are random within the chunk, and Y
     * falls back to the level minimum when there is no repository, no player window or no eligible
     * resident block.
     */
    public static @Nullable BlockPos randomPosition(ServerLevel level, LevelChunk chunk) {
        if (!Cubic.isCubic(level)) {
            return null;
        }

        RandomSource random = level.getRandom();
        int x = chunk.getPos().getMinBlockX() + random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + random.nextInt(16);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);

        if (repository == null) {
            return new BlockPos(x, level.getMinY(), z);
        }

        VerticalWindow selected = null;
        int eligiblePlayers = 0;

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }

            // Every ServerPlayer reaching this cast must implement CubeTrackedPlayer, or a
            // ClassCastException is thrown.
            CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;

            // Players whose last tracked cube dimension is another dimension contribute no window.
            if (tracked.mc3$getLastCubeDimension() != level.dimension()) {
                continue;
            }

            VerticalWindow candidate = verticalWindow(
                    tracked.mc3$getCubeTrackingView(),
                    chunk.getPos().x(),
                    chunk.getPos().z(),
                    player.getBlockY(),
                    level.getMinY(),
                    level.getMaxY()
            );

            // Pick one eligible player's window uniformly at random
            if (candidate != null && random.nextInt(++eligiblePlayers) == 0) {
                // With three eligible players, the third replaces the choice when nextInt(3)
                // returns 0, a chance of 1/3, so each player ends with 1/3.
                selected = candidate;
            }
        }

        if (selected == null) {
            return new BlockPos(x, level.getMinY(), z);
        }

        // Captured in final locals so the lambda below can read them.
        final int cubeX = chunk.getPos().x();
        final int cubeZ = chunk.getPos().z();
        OptionalInt selectedY = randomResidentY(
                random,
                selected.minBlockY(),
                selected.maxBlockY(),
                cubeY -> repository.isReferencedResident(CubePos.of(cubeX, cubeY, cubeZ))
        );

        // An empty result, meaning no resident block in the window, falls back to the level
        // minimum Y.
        return new BlockPos(x, selectedY.orElse(level.getMinY()), z);
    }

    /**
     * True only when the cubes holding pos and the blocks directly below and above are all
     * referenced residents. It is false with no repository or when any of the three is not a legal
     * cube address.
     */
    public static boolean hasReferencedResidentSpawnEnvelope(ServerLevel level, BlockPos pos) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository != null && isReferencedResident(repository, pos)
                && isReferencedResident(repository, pos.below())
                && isReferencedResident(repository, pos.above());
    }

    private static boolean isReferencedResident(LevelCubeRepository repository, BlockPos pos) {
        return CubeBlockAddress.isLegal(pos)
                && repository.isReferencedResident(CubeBlockAddress.of(pos).cubePos());
    }

    /**
     * Non-cubic levels always pass. Cubic levels need a referenced resident cube at pos with
     * authoritative light.
     */
    public static boolean hasAuthoritativeCubeLight(ServerLevel level, BlockPos pos) {
        if (!Cubic.isCubic(level)) {
            return true;
        }

        return hasAuthoritativeCubeLight(LevelCubeRepository.getIfPresentOrNull(level), pos);
    }

    /**
     * A null repository or an illegal address gives false, as does a cube that is absent or not
     * referenced.
     */
    static boolean hasAuthoritativeCubeLight(@Nullable LevelCubeRepository repository, BlockPos pos) {
        if (repository == null || !CubeBlockAddress.isLegal(pos)) {
            return false;
        }

        ResidentCube cube = repository.getReferencedResidentOrNull(CubeBlockAddress.of(pos).cubePos());
        return cube != null && cube.hasAuthoritativeLight();
    }

    /**
     * Only MONSTER spawns can pass. The fortress structure must be registered and the generator
     * must allow fortress spawns at this Y. The block below must be nether bricks in a referenced
     * resident cube, read without loading anything, and pos must lie inside a valid fortress
     * structure.
     */
    public static boolean isInNetherFortressBoundsIfLoaded(
            BlockPos pos,
            ServerLevel level,
            MobCategory category,
            StructureManager structureManager,
            LayeredChunkGenerator generator
    ) {
        if (category != MobCategory.MONSTER) {
            return false;
        }

        Structure fortress = structureManager.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);

        if (fortress == null || !generator.allowsNetherFortressSpawnsAt(pos.getY(), fortress)) {
            return false;
        }

        BlockPos below = pos.below();
        if (!CubeBlockAddress.isLegal(below)) {
            return false;
        }

        CubeBlockAddress address = CubeBlockAddress.of(below);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        ResidentCube cube = repository == null
                ? null
                : repository.getReferencedResidentOrNull(address.cubePos());

        boolean netherBricks = cube != null
                && cube.getBlockState(address.localX(), address.localY(), address.localZ())
                .is(Blocks.NETHER_BRICKS);

        return netherBricks && structureManager.getStructureAt(pos, fortress).isValid();
    }

    /**
     * Picks a Y uniformly among blocks in [minBlockY, maxBlockY] that sit in predicate-accepted
     * cubes. A cube's bottom or top block is dropped when the cube below or above is rejected.
     * Returns empty when the bounds are inverted or no block qualifies.
     */
    static OptionalInt randomResidentY(
            RandomSource random,
            int minBlockY,
            int maxBlockY,
            IntPredicate retainedResidentCube
    ) {
        if (minBlockY > maxBlockY) {
            return OptionalInt.empty();
        }

        int selectedY = 0;
        int eligibleBlocks = 0;
        int minCubeY = SectionPos.blockToSectionCoord(minBlockY);
        int maxCubeY = SectionPos.blockToSectionCoord(maxBlockY);

        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            if (!retainedResidentCube.test(cubeY)) {
                continue;
            }

            int cubeMinY = SectionPos.sectionToBlockCoord(cubeY);
            int cubeMaxY = SectionPos.sectionToBlockCoord(cubeY, 15);
            int rangeMinY = Math.max(minBlockY, cubeMinY);
            int rangeMaxY = Math.min(maxBlockY, cubeMaxY);

            // Skip edge blocks whose vertical neighbour lies in a non-resident cube
            if (rangeMinY == cubeMinY && !retainedResidentCube.test(cubeY - 1)) {
                // Example: cube 0 spans 0..15, and if cube -1 is rejected while the window reaches
                // block 0, the range starts at 1.
                rangeMinY++;
            }

            if (rangeMaxY == cubeMaxY && !retainedResidentCube.test(cubeY + 1)) {
                rangeMaxY--;
            }

            // Example: a window of 15..15 in cube 0 with cube 1 rejected becomes 15..14 and is
            // skipped.
            if (rangeMinY > rangeMaxY) {
                continue;
            }

            // Weighted reservoir sampling so every eligible block is equally likely
            int rangeSize = rangeMaxY - rangeMinY + 1;
            int newEligibleBlocks = eligibleBlocks + rangeSize;
            // Example: a first cube giving 14 blocks is always kept. A second giving 16 replaces
            // it with chance 16/30, so each of the 30 blocks ends at 1/30.
            if (random.nextInt(newEligibleBlocks) < rangeSize) {
                selectedY = rangeMinY + random.nextInt(rangeSize);
            }

            eligibleBlocks = newEligibleBlocks;
        }

        // The initial 0 is never returned, because the first non-empty range always selects, as
        // nextInt(n) < n always holds.
        return eligibleBlocks == 0 ? OptionalInt.empty() : OptionalInt.of(selectedY);
    }

    /**
     * Gives the block-Y window for spawns near this player, or null when the view is missing or
     * has a negative radius. It is also null when the chunk lies outside the square horizontal
     * radius around the view centre, or when the clamped window is empty.
     */
    public static @Nullable VerticalWindow verticalWindow(
            @Nullable CubeTrackingView view,
            int chunkX,
            int chunkZ,
            int playerBlockY,
            int levelMinY,
            int levelMaxY
    ) {
        if (view == null || view.horizontalRadius() < 0 || view.verticalRadius() < 0) {
            return null;
        }

        // Subtracting in long keeps extreme coordinates from overflowing int.
        long dx = (long) chunkX - view.center().x();
        long dz = (long) chunkZ - view.center().z();
        if (Math.max(Math.abs(dx), Math.abs(dz)) > view.horizontalRadius()) {
            return null;
        }

        int cubeDeltaY = view.verticalRadius();
        int cubeMinY = SectionPos.sectionToBlockCoord(view.center().y() - cubeDeltaY);
        // Example: a centre cube Y of 2 with vertical radius 1 spans cubes 1..3, which is blocks
        // 16..63.
        int cubeMaxY = SectionPos.sectionToBlockCoord(view.center().y() + cubeDeltaY, 15);
        // The lower bound sits one above the level minimum, so the window never includes the
        // minimum Y itself.
        int minY = Math.max(levelMinY + 1, Math.max(cubeMinY, playerBlockY - MAX_PLAYER_DISTANCE));
        int maxY = Math.min(levelMaxY, Math.min(cubeMaxY, playerBlockY + MAX_PLAYER_DISTANCE));
        return minY <= maxY ? new VerticalWindow(minY, maxY) : null;
    }

    /**
     * Inclusive block-Y bounds.
     */
    public record VerticalWindow(int minBlockY, int maxBlockY) {

    }

}
