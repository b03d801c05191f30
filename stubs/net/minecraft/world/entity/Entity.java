// Stand-in for Minecraft (Entity): the base of every entity, with its position.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

/** An entity in a level at a position. */
public abstract class Entity {
	private double x;
	private double y;
	private double z;

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	/** The block holding the entity's position. */
	public BlockPos blockPosition() {
		return new BlockPos((int) Math.floor(this.x), (int) Math.floor(this.y), (int) Math.floor(this.z));
	}
}
