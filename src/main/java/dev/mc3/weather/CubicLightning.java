/*
 * Picks where a thunderstorm lightning strike lands in a tall world, then spawns it. tick rolls a
 * rare chance per chunk, picks one of the players tracking that chunk, and passes a random column
 * in the chunk plus that player's Y to findTarget. findTarget clamps a vertical window around that
 * Y to the level's limits. Within it, it tries the nearest eligible lightning rod, then a random
 * sky-exposed living entity near the column, and otherwise falls back to the local surface. tick
 * then re-checks the spot for weather and may place a skeleton-horse trap before adding the bolt.
 */
package dev.mc3.weather;

import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.mixin.server.SectionStorageAccessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiSection;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cubic lightning targeting.
 *
 * Strikes are targeted within a vertical band around one of the players tracking the chunk, preferring
 * eligible lightning rods, then exposed living entities, then the local surface.
 */
public final class CubicLightning {
    /** Half the vertical band, centred on the chosen player's Y, in which a strike may land. */
    private static final int HALF_BAND = 16 * 16;
    /** Horizontal search radius, in blocks, for lightning rods around the strike column. */
    private static final int ROD_RADIUS = 8 * 16;

    private CubicLightning() {
    }

    public static void tick(ServerLevel level, LevelChunk chunk) {
        // Only while it is both raining and thundering, and then with one chance in 100000 per
        // call.
        if (!level.isRaining() || !level.isThundering() || level.getRandom().nextInt(100000) != 0) {
            return;
        }
        ChunkPos chunkPos = chunk.getPos();
        List<ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(chunkPos, false);
        // With nobody tracking the chunk there is no reference height to centre the band on, so no
        // strike happens.
        if (players.isEmpty()) {
            return;
        }
        // Mask 15 keeps the random X and Z inside this chunk's 16 by 16 area; only X and Z feed
        // the target search.
        BlockPos randomColumn = level.getBlockRandomPos(
                chunkPos.getMinBlockX(),
                0,
                chunkPos.getMinBlockZ(),
                15
        );
        // The index comes from the game time, the column's packed position and the player count,
        // and players.get needs it to fall between 0 and size minus 1.
        ServerPlayer target = players.get(CubicPrecipitation.bandIndex(
                level.getGameTime(), randomColumn.asLong(), players.size()));
        BlockPos strikePos = findTarget(level, randomColumn.getX(), randomColumn.getZ(), target.getBlockY());
        // A null target means a surface was found outside the legal window, so the strike is
        // dropped.
        if (strikePos == null
                || !CubicPrecipitation.hasResidentCubeHalo(level, strikePos.below(), strikePos)
                || !DirectSkyExposure.allowsWeatherEvent(level, strikePos)
                || !level.isRainingAt(strikePos)) {
            return;
        }
        DifficultyInstance difficulty = level.getCurrentDifficultyAt(strikePos);
        // The chance scales with effective difficulty: 2.0 gives 0.02, a 2% roll. It is skipped
        // when the block below the strike is a rod, since rod targets are the block above the rod.
        boolean isTrap = level.getGameRules().get(GameRules.SPAWN_MOBS)
                && level.getRandom().nextDouble() < difficulty.getEffectiveDifficulty() * 0.01
                && !level.getBlockState(strikePos.below()).is(BlockTags.LIGHTNING_RODS);
        if (isTrap) {
            SkeletonHorse trap = EntityTypes.SKELETON_HORSE.create(level, EntitySpawnReason.EVENT);
            if (trap != null) {
                trap.setTrap(true);
                trap.setAge(0);
                trap.setPos(strikePos.getX(), strikePos.getY(), strikePos.getZ());
                level.addFreshEntity(trap);
            }
        }
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        if (bolt != null) {
            bolt.snapTo(Vec3.atBottomCenterOf(strikePos));
            // A trap bolt is visual only, so it does no damage and sets no fire, sparing the horse
            // placed at the same position.
            bolt.setVisualOnly(isTrap);
            level.addFreshEntity(bolt);
        }
    }

    static BlockPos findTarget(ServerLevel level, int blockX, int blockZ, int referenceY) {
        // For referenceY 100, HALF_BAND 256 gives a window from -156 to 356, each end then clamped
        // to the level's own limits.
        int minY = Math.max(level.getMinY(), referenceY - HALF_BAND);
        int maxY = Math.min(level.getMaxY(), referenceY + HALF_BAND);
        // Integer.MIN_VALUE marks that no surface was found; in that case the column's centre
        // falls back to minY.
        int surfaceY = DirectSkyExposure.localSurfaceYForCubic(level, blockX, referenceY, blockZ, Integer.MIN_VALUE);
        if (surfaceY != Integer.MIN_VALUE && !isLegalTargetY(surfaceY, minY, maxY)) {
            return null;
        }
        BlockPos center = new BlockPos(blockX, surfaceY == Integer.MIN_VALUE ? minY : surfaceY, blockZ);

        BlockPos rodTarget = findLightningRod(level, center, referenceY, minY, maxY);
        if (rodTarget != null) {
            return rodTarget;
        }

        // The box covers the column from minY to maxY, widened by 3 blocks in every direction.
        AABB search = AABB.encapsulatingFullBlocks(center.atY(minY), center.atY(maxY)).inflate(3.0);
        List<LivingEntity> entities = level.getEntitiesOfClass(
                LivingEntity.class,
                search,
                entity -> entity.isAlive() && DirectSkyExposure.allowsWeatherEvent(level, entity.blockPosition())
        );
        if (!entities.isEmpty()) {
            // Any sky-exposed living match is equally likely, and the strike lands at its block
            // position.
            return entities.get(level.getRandom().nextInt(entities.size())).blockPosition();
        }
        return center;
    }

    /**
     * Returns the block above the eligible rod closest to center by squared distance, or null if
     * no rod qualifies.
     */
    private static BlockPos findLightningRod(ServerLevel level, BlockPos center, int referenceY, int minY, int maxY) {
        PoiManager manager = level.getPoiManager();
        // Shift binds after subtraction, and arithmetic shift floors negatives: for x = 5, (5 -
        // 128) >> 4 is -8 and (5 + 128) >> 4 is 8, giving 17 chunk columns.
        int minChunkX = center.getX() - ROD_RADIUS >> 4;
        int maxChunkX = center.getX() + ROD_RADIUS >> 4;
        int minChunkZ = center.getZ() - ROD_RADIUS >> 4;
        int maxChunkZ = center.getZ() + ROD_RADIUS >> 4;
        int minSectionY = SectionPos.blockToSectionCoord(minY);
        int maxSectionY = SectionPos.blockToSectionCoord(maxY);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Visit only POI sections that are already loaded, so the search never loads one.
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    var loaded = ((SectionStorageAccessor) manager).mc3$getLoadedSection(
                            SectionPos.asLong(chunkX, sectionY, chunkZ));
                    if (loaded == null || loaded.isEmpty()) {
                        continue;
                    }
                    PoiSection section = (PoiSection) loaded.get();
                    for (PoiRecord record : section.getRecords(
                            type -> type.is(PoiTypes.LIGHTNING_ROD), PoiManager.Occupancy.ANY).toList()) {
                        BlockPos rod = record.getPos();
                        if (!isEligibleRod(level, center, referenceY, minY, maxY, rod)) {
                            continue;
                        }

                        double distance = rod.distSqr(center);
                        // Strict comparison keeps the first rod found when two are equally close.
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = rod.above();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Both ends of the band are inclusive.
     */
    static boolean isWithinBand(int referenceY, int candidateY) {
        return candidateY >= referenceY - HALF_BAND && candidateY <= referenceY + HALF_BAND;
    }

    /** Rod targets share strike targets' legal Y range, not only their atmospheric band. */
    static boolean isLegalTargetY(int y, int minY, int maxY) {
        return y >= minY && y <= maxY;
    }

    private static boolean isEligibleRod(
            ServerLevel level, BlockPos center, int referenceY, int minY, int maxY, BlockPos rod) {
        BlockPos target = rod.above();
        // The rod itself must lie in the window and the band, and the block above it must also
        // stay inside the window.
        if (rod.getY() < minY
                || !isLegalTargetY(target.getY(), minY, maxY)
                || !isWithinBand(referenceY, rod.getY())) {
            return false;
        }
        // This is a spherical limit of 128 blocks around center. center's Y is the surface or
        // minY, so a rod far above or below it can fail even inside the scanned chunks.
        if (rod.distSqr(center) > (double) ROD_RADIUS * ROD_RADIUS) {
            return false;
        }
        int surfaceY = DirectSkyExposure.localSurfaceYForCubic(
                level, rod.getX(), referenceY, rod.getZ(), Integer.MIN_VALUE);
        // A rod counts only if the local surface at its column is exactly the block above it, and
        // that block is open to weather.
        return surfaceY == target.getY() && DirectSkyExposure.allowsWeatherEvent(level, target);
    }
}
