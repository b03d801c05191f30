// Stand-in for Minecraft (WorldgenRandom): the random of world generation steps, seeded per chunk and feature.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random over a wrapped bit source (else over its own state), with the seedings of decoration, features and large features. */
public class WorldgenRandom extends LegacyRandomSource {
	private final RandomSource randomSource;

	public WorldgenRandom(RandomSource randomSource) {
		super(0L);
		this.randomSource = randomSource;
	}

	@Override
	public void setSeed(long seed) {
		super.setSeed(seed);
		if (this.randomSource != null) {
			this.randomSource.setSeed(seed);
		}
	}

	@Override
	public int next(int bits) {
		// A source without next(bits) is ignored here; Minecraft's WorldgenRandom takes the top
		// bits of its nextLong.
		return this.randomSource instanceof BitRandomSource source ? source.next(bits) : super.next(bits);
	}

	/** Seeds for a chunk's decoration from the world seed and the chunk's lowest block X and Z; returns that seed. */
	public long setDecorationSeed(long seed, int x, int z) {
		this.setSeed(seed);
		long xFactor = this.nextLong() | 1L;
		long zFactor = this.nextLong() | 1L;
		long decorationSeed = x * xFactor + z * zFactor ^ seed;
		this.setSeed(decorationSeed);
		return decorationSeed;
	}

	public void setFeatureSeed(long decorationSeed, int index, int step) {
		this.setSeed(decorationSeed + index + 10000L * step);
	}

	public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
		this.setSeed(seed);
		long xFactor = this.nextLong();
		long zFactor = this.nextLong();
		this.setSeed(chunkX * xFactor ^ chunkZ * zFactor ^ seed);
	}
}
