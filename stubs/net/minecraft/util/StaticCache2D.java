// Stand-in for Minecraft (StaticCache2D): values made once for each column of a square around a centre.
package net.minecraft.util;

/** Values cached over a square of columns. */
public final class StaticCache2D<T> {
	private final int minX;
	private final int minZ;
	private final int sizeXZ;
	private final Object[] cache;

	private StaticCache2D(int centerX, int centerZ, int range, Initializer<T> initializer) {
		this.minX = centerX - range;
		this.minZ = centerZ - range;
		this.sizeXZ = 2 * range + 1;
		this.cache = new Object[this.sizeXZ * this.sizeXZ];
		for (int dz = 0; dz < this.sizeXZ; dz++) {
			for (int dx = 0; dx < this.sizeXZ; dx++) {
				this.cache[dz * this.sizeXZ + dx] = initializer.get(this.minX + dx, this.minZ + dz);
			}
		}
	}

	public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
		return new StaticCache2D<>(centerX, centerZ, range, initializer);
	}

	@SuppressWarnings("unchecked")
	public T get(int x, int z) {
		int dx = x - this.minX;
		int dz = z - this.minZ;
		if (dx < 0 || dz < 0 || dx >= this.sizeXZ || dz >= this.sizeXZ) {
			throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
		}
		return (T) this.cache[dz * this.sizeXZ + dx];
	}

	/** Makes the value of a column. */
	@FunctionalInterface
	public interface Initializer<T> {
		T get(int x, int z);
	}
}
