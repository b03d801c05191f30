// Stand-in for Minecraft (LivingEntity): an entity with health.
package net.minecraft.world.entity;

/** A living entity. */
public abstract class LivingEntity extends Entity {
}
