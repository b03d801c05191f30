// Stand-in for Minecraft (chunk position): a column's chunk coordinates, packed X low and Z high.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public record ChunkPos(int x, int z) {
	public static long pack(final int x, final int z) {
		return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
	}

	public long pack() {
		return pack(this.x, this.z);
	}

	/** The chunk holding a block position. */
	public static ChunkPos containing(final BlockPos pos) {
		return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	public static ChunkPos unpack(final long packed) {
		return new ChunkPos(getX(packed), getZ(packed));
	}

	public static int getX(final long packed) {
		return (int) (packed & 0xFFFFFFFFL);
	}

	public static int getZ(final long packed) {
		return (int) (packed >>> 32 & 0xFFFFFFFFL);
	}

	public int getBlockX(final int offset) {
		return SectionPos.sectionToBlockCoord(this.x, offset);
	}

	public int getBlockZ(final int offset) {
		return SectionPos.sectionToBlockCoord(this.z, offset);
	}

	public int getMinBlockX() {
		return SectionPos.sectionToBlockCoord(this.x, 0);
	}

	public int getMiddleBlockX() {
		return SectionPos.sectionToBlockCoord(this.x, 8);
	}

	public int getMiddleBlockZ() {
		return SectionPos.sectionToBlockCoord(this.z, 8);
	}

	public int getMinBlockZ() {
		return SectionPos.sectionToBlockCoord(this.z, 0);
	}
}
