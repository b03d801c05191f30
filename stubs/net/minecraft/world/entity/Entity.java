// Stand-in for Minecraft (Entity): the base of every entity, with its position.
package net.minecraft.world.entity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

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

	private final UUID uuid = UUID.randomUUID();
	private @Nullable Level level;
	private Vec3 deltaMovement = Vec3.ZERO;
	private double fallDistance;

	public UUID getUUID() {
		return this.uuid;
	}

	/** The level the entity is in; set when it is created there. */
	public Level level() {
		return Objects.requireNonNull(this.level, "Entity has no level");
	}

	protected void setLevel(Level level) {
		this.level = level;
	}

	public Vec3 position() {
		return new Vec3(this.x, this.y, this.z);
	}

	public int getBlockX() {
		return Mth.floor(this.x);
	}

	public int getBlockZ() {
		return Mth.floor(this.z);
	}

	public int getBlockY() {
		return Mth.floor(this.y);
	}

	/** Moves the entity to {@code pos}. */
	public void snapTo(Vec3 pos) {
		this.setPos(pos.x, pos.y, pos.z);
	}

	/** The stand-in's entities have no size: a box of the position. */
	public AABB getBoundingBox() {
		return new AABB(this.x, this.y, this.z, this.x, this.y, this.z);
	}

	public Vec3 getDeltaMovement() {
		return this.deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public void resetFallDistance() {
		this.fallDistance = 0.0;
	}

	/** No entity rides another in the stand-in: each is its own root. */
	public Entity getRootVehicle() {
		return this;
	}

	/** Entities other than players ignore messages. */
	public void sendSystemMessage(Component message) {
	}

	/** No entity rides another in the stand-in. */
	public @Nullable LivingEntity getControllingPassenger() {
		return null;
	}

	/** Whether this side moves the entity itself: the server, for the stand-in's entities. */
	public boolean isLocalInstanceAuthoritative() {
		return true;
	}

	public boolean isSpectator() {
		return false;
	}

	/** The stand-in never removes an entity. */
	public boolean isAlive() {
		return true;
	}
}
