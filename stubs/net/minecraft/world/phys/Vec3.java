// Stand-in for Minecraft (vector): three double coordinates.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
	public final double x;
	public final double y;
	public final double z;

	public Vec3(final double x, final double y, final double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The centre of the bottom face of a block. */
	public static Vec3 atBottomCenterOf(final Vec3i pos) {
		return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
	}

	public Vec3 add(final double x, final double y, final double z) {
		return new Vec3(this.x + x, this.y + y, this.z + z);
	}

	@Override
	public boolean equals(final Object other) {
		return this == other || other instanceof Vec3 vec && Double.compare(vec.x, this.x) == 0
				&& Double.compare(vec.y, this.y) == 0 && Double.compare(vec.z, this.z) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(this.x) * 961 + Double.hashCode(this.y) * 31 + Double.hashCode(this.z);
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
}
