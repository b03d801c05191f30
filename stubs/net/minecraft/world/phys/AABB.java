// Stand-in for Minecraft (axis-aligned box): min and max corners in doubles.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	/** Stretches the box along the movement, on the side it moves towards. */
	public AABB expandTowards(final Vec3 delta) {
		return new AABB(
				delta.x < 0.0 ? this.minX + delta.x : this.minX, delta.y < 0.0 ? this.minY + delta.y : this.minY,
				delta.z < 0.0 ? this.minZ + delta.z : this.minZ, delta.x > 0.0 ? this.maxX + delta.x : this.maxX,
				delta.y > 0.0 ? this.maxY + delta.y : this.maxY, delta.z > 0.0 ? this.maxZ + delta.z : this.maxZ);
	}

	public AABB inflate(final double amount) {
		return new AABB(this.minX - amount, this.minY - amount, this.minZ - amount,
				this.maxX + amount, this.maxY + amount, this.maxZ + amount);
	}

	public boolean hasNaN() {
		return Double.isNaN(this.minX) || Double.isNaN(this.minY) || Double.isNaN(this.minZ)
				|| Double.isNaN(this.maxX) || Double.isNaN(this.maxY) || Double.isNaN(this.maxZ);
	}

	/** The unit box of a block. */
	public AABB(final BlockPos pos) {
		this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
	}

	/** The box of the full blocks from {@code first} to {@code second}. */
	public static AABB encapsulatingFullBlocks(final BlockPos first, final BlockPos second) {
		return new AABB(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()),
				Math.max(first.getX(), second.getX()) + 1, Math.max(first.getY(), second.getY()) + 1, Math.max(first.getZ(), second.getZ()) + 1);
	}

	public AABB move(final double x, final double y, final double z) {
		return new AABB(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
	}

	/** The smallest box holding both. */
	public AABB minmax(final AABB other) {
		return new AABB(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.min(this.minZ, other.minZ),
				Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY), Math.max(this.maxZ, other.maxZ));
	}
}
