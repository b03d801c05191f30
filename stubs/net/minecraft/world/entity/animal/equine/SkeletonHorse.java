// Stand-in for Minecraft (SkeletonHorse): the horse of a skeleton trap.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.LivingEntity;

/** A skeleton horse, a trap when its riders wait for a player. */
public class SkeletonHorse extends LivingEntity {
	private boolean trap;
	private int age;

	/**
	 * Only stores the flag; Minecraft also adds or removes the trap goal.
	 */
	public void setTrap(boolean trap) {
		this.trap = trap;
	}

	public void setAge(int age) {
		this.age = age;
	}
}
