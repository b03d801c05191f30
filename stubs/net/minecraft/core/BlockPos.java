// Stand-in for Minecraft (block position): packs to a long with 26 bits X, 26 bits Z and 12 bits Y.
package net.minecraft.core;

/**
 * Packs and unpacks positions as Minecraft does, but MutableBlockPos keeps the inherited offset,
 * so an offset of zero returns the mutable instance itself, which can still change; Minecraft's
 * MutableBlockPos hands back an unchanging copy.
 */
public class BlockPos extends Vec3i {
	private static final int PACKED_HORIZONTAL_LENGTH = 26;
	private static final int PACKED_Y_LENGTH = 12;
	private static final long PACKED_X_MASK = (1L << PACKED_HORIZONTAL_LENGTH) - 1L;
	private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
	private static final long PACKED_Z_MASK = (1L << PACKED_HORIZONTAL_LENGTH) - 1L;
	private static final int Z_OFFSET = PACKED_Y_LENGTH;
	private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_HORIZONTAL_LENGTH;

	public BlockPos(final int x, final int y, final int z) {
		super(x, y, z);
	}

	/** This position; a mutable one answers an unchanging copy. */
	public BlockPos immutable() {
		return this;
	}

	public static BlockPos of(final long packed) {
		return new BlockPos(getX(packed), getY(packed), getZ(packed));
	}

	public static long asLong(final int x, final int y, final int z) {
		return ((long) x & PACKED_X_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
	}

	public static int getX(final long packed) {
		return (int) (packed << 64 - X_OFFSET - PACKED_HORIZONTAL_LENGTH >> 64 - PACKED_HORIZONTAL_LENGTH);
	}

	public static int getY(final long packed) {
		return (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH);
	}

	public static int getZ(final long packed) {
		return (int) (packed << 64 - Z_OFFSET - PACKED_HORIZONTAL_LENGTH >> 64 - PACKED_HORIZONTAL_LENGTH);
	}

	public static final BlockPos ZERO = new BlockPos(0, 0, 0);

	public BlockPos relative(final Direction direction) {
		return this.offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
	}

	public BlockPos atY(final int y) {
		return new BlockPos(this.getX(), y, this.getZ());
	}

	public BlockPos below() {
		return this.offset(0, -1, 0);
	}

	public BlockPos above() {
		return this.offset(0, 1, 0);
	}

	public BlockPos offset(final int x, final int y, final int z) {
		return x == 0 && y == 0 && z == 0 ? this : new BlockPos(this.getX() + x, this.getY() + y, this.getZ() + z);
	}

	public static long offset(final long packed, final Direction direction) {
		return asLong(getX(packed) + direction.getStepX(), getY(packed) + direction.getStepY(), getZ(packed) + direction.getStepZ());
	}

	/** Clears the in-section Y bits. */
	public static long getFlatIndex(final long packed) {
		return packed & -16L;
	}

	public long asLong() {
		return asLong(getX(), getY(), getZ());
	}

	/** A position that can be moved in place. */
	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			super(0, 0, 0);
		}

		public MutableBlockPos set(final int x, final int y, final int z) {
			setX(x);
			setY(y);
			setZ(z);
			return this;
		}

		public MutableBlockPos set(final long packed) {
			return set(getX(packed), getY(packed), getZ(packed));
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(this.getX(), this.getY(), this.getZ());
		}
	}
}
