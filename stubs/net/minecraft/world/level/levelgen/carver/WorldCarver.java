// Stand-in for Minecraft (WorldCarver): carves caves and canyons; the stand-in carves nothing itself.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

/** A carver of a configuration type. */
public abstract class WorldCarver<C extends CarverConfiguration> {
	/**
	 * This canyon never starts and carves nothing, unlike Minecraft's canyon carver, which cuts
	 * ravines.
	 */
	public static final WorldCarver<CanyonCarverConfiguration> CANYON = new WorldCarver<>(CanyonCarverConfiguration.CODEC) {
		@Override
		public boolean carve(CarvingContext context, CanyonCarverConfiguration configuration, ChunkAccess chunk,
				Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random, Aquifer aquifer, ChunkPos sourceChunkPos, CarvingMask mask) {
			return false;
		}

		@Override
		public boolean isStartChunk(CanyonCarverConfiguration configuration, RandomSource random) {
			return false;
		}
	};

	/**
	 * The codec is ignored here, while Minecraft builds the carver's configured codec from it.
	 */
	protected WorldCarver(Codec<C> codec) {
	}

	public abstract boolean carve(CarvingContext context, C configuration, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
			RandomSource random, Aquifer aquifer, ChunkPos sourceChunkPos, CarvingMask mask);

	public abstract boolean isStartChunk(C configuration, RandomSource random);

	/** The chunk radius carvers reach. */
	public int getRange() {
		return 4;
	}

	/** Carves one ellipsoid; the stand-in carves nothing. */
	protected boolean carveEllipsoid(CarvingContext context, C configuration, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
			Aquifer aquifer, double x, double y, double z, double horizontalRadius, double verticalRadius, CarvingMask mask,
			CarveSkipChecker skipChecker) {
		// Always false, while Minecraft replaces the blocks inside the ellipsoid with air or
		// fluid.
		return false;
	}

	/** Whether a tunnel at the step can still reach the chunk. */
	protected static boolean canReach(ChunkPos chunkPos, double x, double z, int currentStep, int totalSteps, float thickness) {
		double xMid = (chunkPos.x() << 4) + 8;
		double zMid = (chunkPos.z() << 4) + 8;
		double xd = x - xMid;
		double zd = z - zMid;
		double remaining = totalSteps - currentStep;
		double rr = thickness + 2.0F + 16.0F;
		return xd * xd + zd * zd - remaining * remaining <= rr * rr;
	}

	/** Skips blocks of an ellipsoid. */
	@FunctionalInterface
	public interface CarveSkipChecker {
		boolean shouldSkip(CarvingContext context, double xd, double yd, double zd, int y);
	}
}
