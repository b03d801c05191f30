// Stand-in for Minecraft (integer vector): three int coordinates.
package net.minecraft.core;

public class Vec3i {
	private int x;
	private int y;
	private int z;

	public Vec3i(final int x, final int y, final int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double distSqr(final Vec3i other) {
		final double dx = this.getX() - other.getX();
		final double dy = this.getY() - other.getY();
		final double dz = this.getZ() - other.getZ();
		return dx * dx + dy * dy + dz * dz;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZ() {
		return this.z;
	}

	protected Vec3i setX(final int x) {
		this.x = x;
		return this;
	}

	protected Vec3i setY(final int y) {
		this.y = y;
		return this;
	}

	protected Vec3i setZ(final int z) {
		this.z = z;
		return this;
	}

	@Override
	public boolean equals(final Object other) {
		return this == other || other instanceof Vec3i vec
				&& this.x == vec.x && this.y == vec.y && this.z == vec.z;
	}

	@Override
	public int hashCode() {
		return (this.y + this.z * 31) * 31 + this.x;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
	}
}
