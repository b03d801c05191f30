/*
 * Runs one weather step for a single block column of a cubic world, measured from the height of a
 * player who tracks that column's chunk. tick picks that player with bandIndex, finds the
 * sky-exposed surface near the player, raises it with motionBlockingSurfaceY to sit above
 * motion-blocking or fluid blocks in resident cubes, and uses hasResidentCubeHalo to require
 * resident cubes around the target before any write. It then may freeze the block below into ice
 * and, only while raining, add snow layers and pass precipitation to the block below.
 */
package dev.mc3.weather;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.server.LevelCubeRepository;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Cubic precipitation surface resolution.
 *
 * Resolves the exposed weather surface of a column near one of the players tracking it and applies
 * freezing, snow accumulation and precipitation handling there.
 */
public final class CubicPrecipitation {
    private CubicPrecipitation() {
    }

    public static void tick(ServerLevel level, BlockPos columnPos) {
        // Shifting by 4 floors toward negative infinity, so block x = -1 maps to chunk -1, not 0.
        ChunkPos chunkPos = new ChunkPos(columnPos.getX() >> 4, columnPos.getZ() >> 4);
        List<ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(chunkPos, false);
        if (players.isEmpty()) {
            return;
        }

        // The same column keeps the same player for a whole 20-tick period, since bandIndex only
        // sees gameTime / 20.
        ServerPlayer target = players.get(bandIndex(level.getGameTime(), columnPos.asLong(), players.size()));
        int surfaceY = DirectSkyExposure.localSurfaceYForCubic(
                level, columnPos.getX(), target.getBlockY(), columnPos.getZ(), Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the fallback passed in above and means no surface was found.
        // Requiring surfaceY above the minimum Y keeps belowPos, which is never lower than
        // surfaceY - 1, inside the world.
        if (surfaceY == Integer.MIN_VALUE || surfaceY <= level.getMinY() || surfaceY > level.getMaxY()) {
            return;
        }
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            return;
        }
        // Resolve the motion-blocking surface from the resident cubes above the sky-exposed surface.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int weatherSurfaceY = motionBlockingSurfaceY(repository::isReferencedResident,
                y -> level.getBlockState(cursor.set(columnPos.getX(), y, columnPos.getZ())),
                columnPos.getX(), columnPos.getZ(), surfaceY,
                DirectSkyExposure.localCoverYForCubic(level, columnPos.getX(), surfaceY, columnPos.getZ()),
                level.getMaxY());
        // The result can be maxY + 1 when the block at maxY blocks motion, which would put topPos
        // above the build limit.
        if (weatherSurfaceY > level.getMaxY()) {
            return;
        }
        BlockPos topPos = new BlockPos(columnPos.getX(), weatherSurfaceY, columnPos.getZ());
        BlockPos belowPos = topPos.below();
        // Every write below touches topPos or belowPos, so both they and their one-block
        // neighbourhood must lie in resident cubes.
        if (!hasResidentCubeHalo(level, belowPos, topPos)) {
            return;
        }
        if (!DirectSkyExposure.allowsWeatherEvent(level, topPos)) {
            return;
        }

        Biome biome = level.getBiome(topPos).value();
        if (biome.shouldFreeze(level, belowPos)) {
            level.setBlockAndUpdate(belowPos, Blocks.ICE.defaultBlockState());
        }
        // Freezing above happens whether or not it rains; snow and precipitation handling need
        // rain.
        if (!level.isRaining()) {
            return;
        }

        int maxHeight = level.getGameRules().get(GameRules.MAX_SNOW_ACCUMULATION_HEIGHT);
        if (maxHeight > 0 && biome.shouldSnow(level, topPos)) {
            BlockState state = level.getBlockState(topPos);
            if (state.is(Blocks.SNOW)) {
                int currentLayers = state.getValue(SnowLayerBlock.LAYERS);
                // Layers stop at the smaller of the game rule and 8; with a rule of 3, a layer
                // count of 1 becomes 2, then 3, and then stays.
                if (currentLayers < Math.min(maxHeight, 8)) {
                    BlockState newState = state.setValue(SnowLayerBlock.LAYERS, currentLayers + 1);
                    // Entities are lifted before the taller layer is placed, so they are not left
                    // inside it.
                    Block.pushEntitiesUp(state, newState, level, topPos);
                    level.setBlockAndUpdate(topPos, newState);
                }
            } else {
                // Any other block at topPos is replaced by a single snow layer once shouldSnow
                // agrees.
                level.setBlockAndUpdate(topPos, Blocks.SNOW.defaultBlockState());
            }
        }

        Biome.Precipitation precipitation = biome.getPrecipitationAt(belowPos, level.getSeaLevel());
        if (precipitation != Biome.Precipitation.NONE) {
            BlockState belowState = level.getBlockState(belowPos);
            belowState.getBlock().handlePrecipitation(belowState, level, belowPos, precipitation);
        }
    }

    /**
     * Scans upward from the sky-exposed surface, below the cover (or at most 256 blocks when there is none)
     * and the build limit, and returns one above the highest block that blocks motion or holds a fluid.
     * The scan stops at the first cube that is not resident.
     */
    static int motionBlockingSurfaceY(Predicate<CubePos> isResident,
                                      IntFunction<BlockState> columnState, int blockX, int blockZ,
                                      int surfaceY, int coverY, int maxY) {
        // A cover of Integer.MAX_VALUE means none; with surface 64 and cover 70 the scan ends at
        // 69, and it never passes maxY.
        int scanTop = Math.min(coverY == Integer.MAX_VALUE
                ? surfaceY + 256 : coverY - 1, maxY);
        int cubeX = blockX >> 4;
        int cubeZ = blockZ >> 4;
        // Starting one below the surface makes a scan that finds nothing return surfaceY itself.
        int highestY = surfaceY - 1;
        // Caching the last checked cube tests residency once per 16 blocks; y >> 4 can never equal
        // Integer.MIN_VALUE, so the first block always triggers a test.
        int residentCubeY = Integer.MIN_VALUE;
        for (int y = surfaceY; y <= scanTop; y++) {
            int cubeY = y >> 4;
            if (cubeY != residentCubeY) {
                if (!isResident.test(CubePos.of(cubeX, cubeY, cubeZ))) {
                    // With surface 60 and cube 4 not resident, only y 60 to 63 are scanned and
                    // blocks higher up are ignored.
                    break;
                }
                residentCubeY = cubeY;
            }
            BlockState state = columnState.apply(y);
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) {
                // Later hits overwrite earlier ones, so the highest qualifying block wins even
                // when air lies between.
                highestY = y;
            }
        }
        return highestY + 1;
    }

    static boolean hasResidentCubeHalo(ServerLevel level, BlockPos first, BlockPos second) {
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository != null && hasResidentCubeHalo(repository::isReferencedResident, first, second);
    }

    /**
     * Checks that every cube touching the two positions and their one-block neighbourhood is resident.
     * Bounds outside the legal world coordinates fail the check.
     */
    static boolean hasResidentCubeHalo(Predicate<CubePos> isResident, BlockPos first, BlockPos second) {
        // Long arithmetic keeps the one-block widening from overflowing int at extreme
        // coordinates.
        long minX = Math.min(first.getX(), second.getX()) - 1L;
        long minY = Math.min(first.getY(), second.getY()) - 1L;
        long minZ = Math.min(first.getZ(), second.getZ()) - 1L;
        long maxX = Math.max(first.getX(), second.getX()) + 1L;
        long maxY = Math.max(first.getY(), second.getY()) + 1L;
        long maxZ = Math.max(first.getZ(), second.getZ()) + 1L;
        if (minX < CubePos.MIN_BLOCK_COORDINATE || minY < CubePos.MIN_BLOCK_COORDINATE || minZ < CubePos.MIN_BLOCK_COORDINATE
                || maxX > CubePos.MAX_BLOCK_COORDINATE
                || maxY > CubePos.MAX_BLOCK_COORDINATE
                || maxZ > CubePos.MAX_BLOCK_COORDINATE) {
            return false;
        }
        // For positions (5,64,5) and (5,63,5), block y 62 to 65 gives cubes 3 and 4, while x and z
        // stay in cube 0, so two cubes are tested.
        int minCubeX = (int) (minX >> 4);
        int minCubeY = (int) (minY >> 4);
        int minCubeZ = (int) (minZ >> 4);
        int maxCubeX = (int) (maxX >> 4);
        int maxCubeY = (int) (maxY >> 4);
        int maxCubeZ = (int) (maxZ >> 4);
        for (int x = minCubeX; x <= maxCubeX; x++) {
            for (int y = minCubeY; y <= maxCubeY; y++) {
                for (int z = minCubeZ; z <= maxCubeZ; z++) {
                    if (!isResident.test(CubePos.of(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Picks a player index from the column and the current 20-tick period. */
    static int bandIndex(long gameTime, long column, int playerCount) {
        // Multiplication binds tighter than XOR, so the 20-tick period number is scaled first and
        // then mixed with the packed column.
        long value = column ^ (gameTime / 20L) * 0x9E3779B97F4A7C15L;
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        // floorMod keeps the index in 0 to playerCount - 1 even for a negative hash; playerCount
        // must be positive, which tick ensures by returning on an empty list.
        return Math.floorMod(Long.hashCode(value), playerCount);
    }
}
