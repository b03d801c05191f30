// Stand-in for Minecraft (RandomSource): a seedable random source.
package net.minecraft.util;

import java.util.Random;

/** Seedable random numbers. */
public interface RandomSource {
	void setSeed(long seed);

	int nextInt(int bound);

	long nextLong();

	float nextFloat();

	double nextDouble();

	static RandomSource create() {
		return new JavaRandom(new Random().nextLong());
	}

	static RandomSource create(long seed) {
		return new JavaRandom(seed);
	}

	/** Numbers from {@link Random}. */
	final class JavaRandom implements RandomSource {
		private final Random random;

		JavaRandom(long seed) {
			this.random = new Random(seed);
		}

		@Override
		public void setSeed(long seed) {
			this.random.setSeed(seed);
		}

		@Override
		public int nextInt(int bound) {
			return this.random.nextInt(bound);
		}

		@Override
		public long nextLong() {
			return this.random.nextLong();
		}

		@Override
		public float nextFloat() {
			return this.random.nextFloat();
		}

		@Override
		public double nextDouble() {
			return this.random.nextDouble();
		}
	}
}
