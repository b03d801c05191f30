/*
 * Carves vanilla-style canyons into cube scratch chunks. carve draws the start point, angles,
 * thickness and length from the shared random, then passes a fresh tunnel seed to doCarve. doCarve
 * walks the path with its own random, which is seeded only from that tunnel seed. On most steps it
 * carves an ellipsoid and stops once the path can no longer reach the chunk. Whether a block
 * inside an ellipsoid is skipped depends on the tunnel seed, the width smoothness and the block's
 * Y alone, so every chunk slice along the same path agrees.
 */
package dev.mc3.worldgen;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

/**
 * Canyon carver for cube scratch chunks. It follows the vanilla canyon path, but the width factor of each Y is
 * derived from the tunnel seed and that Y alone ({@link CubeCarverSemantics}), so a canyon carves the same blocks
 * whatever vertical slice of the column the scratch chunk holds.
 */
final class CubeCanyonWorldCarver extends WorldCarver<CanyonCarverConfiguration> {
    /**
     * Single shared instance; the constructor is private.
     */
    static final CubeCanyonWorldCarver INSTANCE = new CubeCanyonWorldCarver();

    private CubeCanyonWorldCarver() {
        super(CanyonCarverConfiguration.CODEC);
    }

    @Override
    public boolean isStartChunk(final CanyonCarverConfiguration configuration, final RandomSource random) {
        // For example, a probability of 0.02 starts a canyon when the drawn float is 0.02 or less.
        return random.nextFloat() <= configuration.probability;
    }

    @Override
    public boolean carve(
            final CarvingContext context,
            final CanyonCarverConfiguration configuration,
            final ChunkAccess chunk,
            final Function<BlockPos, Holder<Biome>> biomeGetter,
            final RandomSource random,
            final Aquifer aquifer,
            final ChunkPos sourceChunkPos,
            final CarvingMask mask) {
        // A range of 4, for example, gives (4*2-1)*16 = 112 blocks as the longest possible canyon.
        final int maxDistance = (this.getRange() * 2 - 1) * 16;
        final double x = sourceChunkPos.getBlockX(random.nextInt(16));
        // The draws below consume the shared random in a fixed order. Reordering them changes
        // every canyon generated for a given seed.
        final int y = configuration.y.sample(random, context);
        final double z = sourceChunkPos.getBlockZ(random.nextInt(16));
        final float horizontalRotation = random.nextFloat() * (float) (Math.PI * 2);
        final float verticalRotation = configuration.verticalRotation.sample(random);
        final double yScale = configuration.yScale.sample(random);
        final float thickness = configuration.shape.thickness.sample(random);
        final int distance = (int) (maxDistance * configuration.shape.distanceFactor.sample(random));
        // The last draw becomes the tunnel seed. All later randomness for this canyon comes from
        // that seed, not from the shared random.
        this.doCarve(context, configuration, chunk, biomeGetter, random.nextLong(), aquifer,
                x, y, z, thickness, horizontalRotation, verticalRotation, distance, yScale, mask);
        return true;
    }

    private void doCarve(
            final CarvingContext context,
            final CanyonCarverConfiguration configuration,
            final ChunkAccess chunk,
            final Function<BlockPos, Holder<Biome>> biomeGetter,
            final long tunnelSeed,
            final Aquifer aquifer,
            double x,
            double y,
            double z,
            final float thickness,
            float horizontalRotation,
            float verticalRotation,
            final int distance,
            final double yScale,
            final CarvingMask mask) {
        // The path random depends only on the tunnel seed. Every chunk that carves this canyon
        // therefore replays the same path.
        final RandomSource random = RandomSource.create(CubeCarverSemantics.canyonPathSeed(tunnelSeed));
        final int widthSmoothness = configuration.shape.widthSmoothness;
        float yRota = 0.0F;
        float xRota = 0.0F;

        for (int step = 0; step < distance; step++) {
            // The radius grows from 1.5 at both ends to its largest value at the middle. For
            // example, with distance 100, thickness 3 and step 50: 1.5 + sin(π/2)*3 = 4.5.
            double horizontalRadius = 1.5 + Mth.sin(step * (float) Math.PI / distance) * thickness;
            double verticalRadius = horizontalRadius * yScale;
            horizontalRadius *= configuration.shape.horizontalRadiusFactor.sample(random);
            verticalRadius = updateVerticalRadius(configuration, random, verticalRadius, distance, step);
            final float xc = Mth.cos(verticalRotation);
            final float xs = Mth.sin(verticalRotation);
            // Moves one block along the current heading before the heading is bent for the next
            // step.
            x += Mth.cos(horizontalRotation) * xc;
            y += xs;
            z += Mth.sin(horizontalRotation) * xc;
            // Pitch decays toward level, and both turn rates are damped before new random turns
            // are added.
            verticalRotation *= 0.7F;
            verticalRotation += xRota * 0.05F;
            horizontalRotation += yRota * 0.05F;
            xRota *= 0.8F;
            yRota *= 0.5F;
            xRota += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 2.0F;
            yRota += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 4.0F;
            // About three steps in four carve. The random draws above happen on every step
            // regardless, so the path itself stays fixed.
            if (random.nextInt(4) != 0) {
                // Once the path can no longer reach this chunk, the whole canyon ends here rather
                // than only this step.
                if (!canReach(chunk.getPos(), x, z, step, distance, thickness)) {
                    return;
                }
                this.carveEllipsoid(context, configuration, chunk, biomeGetter, aquifer, x, y, z,
                        horizontalRadius, verticalRadius, mask,
                        (skipContext, xd, yd, zd, blockY) -> shouldSkip(tunnelSeed, widthSmoothness, xd, yd, zd, blockY));
            }
        }
    }

    private static double updateVerticalRadius(
            final CanyonCarverConfiguration configuration,
            final RandomSource random,
            final double verticalRadius,
            final float distance,
            final float step) {
        // verticalMultiplier is 0 at the ends and 1 at the middle. At a quarter of the way, 1 -
        // |0.5-0.25|*2 = 0.5.
        final float verticalMultiplier = 1.0F - Mth.abs(0.5F - step / distance) * 2.0F;
        final float factor = configuration.shape.verticalRadiusDefaultFactor
                + configuration.shape.verticalRadiusCenterFactor * verticalMultiplier;
        // Further scaled by a random factor from 0.75 up to 1.
        return factor * verticalRadius * Mth.randomBetween(random, 0.75F, 1.0F);
    }

    /** The width factor of the block below, as vanilla indexes its per-height table. */
    private static boolean shouldSkip(
            final long tunnelSeed,
            final int widthSmoothness,
            final double xd,
            final double yd,
            final double zd,
            final int blockY) {
        final float widthFactorSquared = CubeCarverSemantics.canyonWidthFactorSquared(tunnelSeed, widthSmoothness, blockY - 1);
        // The block is skipped when the scaled horizontal term plus yd²/6 reaches 1. For example,
        // xd=0.5, zd=0, factor 1 and yd=0 give 0.25, so the block is carved.
        return (xd * xd + zd * zd) * widthFactorSquared + yd * yd / 6.0 >= 1.0;
    }
}
