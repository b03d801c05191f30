// Stand-in for Minecraft (LegacyRandomSource): the 48-bit linear congruential random.
package net.minecraft.world.level.levelgen;

/** java.util.Random's generator: 48-bit state, multiplier 0x5DEECE66D. */
public class LegacyRandomSource implements BitRandomSource {
	private static final long MODULUS_MASK = (1L << 48) - 1L;
	private static final long MULTIPLIER = 0x5DEECE66DL;
	private static final long INCREMENT = 11L;

	/**
	 * This is a plain long with no thread check, unlike Minecraft, which keeps the seed in an
	 * AtomicLong and throws when two threads advance it at once.
	 */
	private long seed;

	public LegacyRandomSource(long seed) {
		this.setSeed(seed);
	}

	@Override
	public void setSeed(long seed) {
		this.seed = (seed ^ MULTIPLIER) & MODULUS_MASK;
	}

	@Override
	public int next(int bits) {
		this.seed = this.seed * MULTIPLIER + INCREMENT & MODULUS_MASK;
		return (int) (this.seed >> 48 - bits);
	}

	public int nextInt() {
		return this.next(32);
	}

	public int nextInt(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("Bound must be positive");
		}
		if ((bound & bound - 1) == 0) {
			return (int) ((long) bound * this.next(31) >> 31);
		}
		int bits;
		int value;
		do {
			bits = this.next(31);
			value = bits % bound;
		} while (bits - value + (bound - 1) < 0);
		return value;
	}

	public long nextLong() {
		return ((long) this.next(32) << 32) + this.next(32);
	}

	public float nextFloat() {
		return this.next(24) * 0x1.0p-24F;
	}

	public double nextDouble() {
		return (((long) this.next(26) << 27) + this.next(27)) * 0x1.0p-53;
	}
}
