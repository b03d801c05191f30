// Stand-in for Minecraft (chunk position): a column's chunk coordinates, packed X low and Z high.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
	public static long pack(final int x, final int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	public long pack() {
		return pack(this.x, this.z);
	}
}
