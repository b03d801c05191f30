// Stand-in for Minecraft (section position): 16³ section coordinates, packed 22 bits X, 22 bits Z, 20 bits Y.
package net.minecraft.core;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;

public class SectionPos extends Vec3i {
	private static final long PACKED_X_MASK = (1L << 22) - 1L;
	private static final long PACKED_Y_MASK = (1L << 20) - 1L;
	private static final long PACKED_Z_MASK = (1L << 22) - 1L;
	private static final int Z_OFFSET = 20;
	private static final int X_OFFSET = 42;

	private SectionPos(final int x, final int y, final int z) {
		super(x, y, z);
	}

	public static SectionPos of(final int x, final int y, final int z) {
		return new SectionPos(x, y, z);
	}

	public static SectionPos of(final BlockPos pos) {
		return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
	}

	public static SectionPos of(final ChunkPos chunkPos, final int y) {
		return new SectionPos(chunkPos.x(), y, chunkPos.z());
	}

	/** The section holding a position. */
	public static SectionPos of(final Vec3 position) {
		return new SectionPos(blockToSectionCoord(Mth.floor(position.x)), blockToSectionCoord(Mth.floor(position.y)),
				blockToSectionCoord(Mth.floor(position.z)));
	}

	public static int blockToSectionCoord(final int blockCoord) {
		return blockCoord >> 4;
	}

	public static int sectionToBlockCoord(final int sectionCoord) {
		return sectionCoord << 4;
	}

	/** The lowest section of the chunk. */
	public static SectionPos bottomOf(final ChunkAccess chunk) {
		return of(chunk.getPos(), chunk.getMinSectionY());
	}

	public static int sectionToBlockCoord(final int sectionCoord, final int offset) {
		return (sectionCoord << 4) + offset;
	}

	/** A block's position inside its section packed as x << 8 | z << 4 | y. */
	public static short sectionRelativePos(final BlockPos pos) {
		return (short) ((pos.getX() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getY() & 15);
	}

	public static long asLong(final int x, final int y, final int z) {
		return ((long) x & PACKED_X_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
	}

	public static int x(final long packed) {
		return (int) (packed >> X_OFFSET);
	}

	public static int y(final long packed) {
		return (int) (packed << 44 >> 44);
	}

	public static int z(final long packed) {
		return (int) (packed << 22 >> 42);
	}

	public static long offset(final long packed, final int stepX, final int stepY, final int stepZ) {
		return asLong(x(packed) + stepX, y(packed) + stepY, z(packed) + stepZ);
	}

	/** The packed section at Y 0 of the same column. */
	public static long getZeroNode(final long packed) {
		return asLong(x(packed), 0, z(packed));
	}

	/** The packed section holding a packed block position. */
	public static long blockToSection(final long blockPos) {
		return asLong(blockToSectionCoord(BlockPos.getX(blockPos)), blockToSectionCoord(BlockPos.getY(blockPos)),
				blockToSectionCoord(BlockPos.getZ(blockPos)));
	}

	public static void aroundAndAtBlockPos(final long blockPos, final LongConsumer consumer) {
		aroundAndAtBlockPos(BlockPos.getX(blockPos), BlockPos.getY(blockPos), BlockPos.getZ(blockPos), consumer);
	}

	/** Feeds the packed sections of the block and of its six neighbours, each once. */
	public static void aroundAndAtBlockPos(final int x, final int y, final int z, final LongConsumer consumer) {
		final int minX = blockToSectionCoord(x - 1);
		final int maxX = blockToSectionCoord(x + 1);
		final int minY = blockToSectionCoord(y - 1);
		final int maxY = blockToSectionCoord(y + 1);
		final int minZ = blockToSectionCoord(z - 1);
		final int maxZ = blockToSectionCoord(z + 1);
		if (minX == maxX && minY == maxY && minZ == maxZ) {
			consumer.accept(asLong(minX, minY, minZ));
			return;
		}
		for (int sectionX = minX; sectionX <= maxX; sectionX++) {
			for (int sectionY = minY; sectionY <= maxY; sectionY++) {
				for (int sectionZ = minZ; sectionZ <= maxZ; sectionZ++) {
					consumer.accept(asLong(sectionX, sectionY, sectionZ));
				}
			}
		}
	}

	public int x() {
		return getX();
	}

	public int y() {
		return getY();
	}

	public int z() {
		return getZ();
	}

	/** The section's lowest-corner block. */
	public BlockPos origin() {
		return new BlockPos(getX() << 4, getY() << 4, getZ() << 4);
	}
}
