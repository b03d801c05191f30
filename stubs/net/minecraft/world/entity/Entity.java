// Stand-in for Minecraft (Entity): the base of every entity.
package net.minecraft.world.entity;

/** An entity in a level. */
public abstract class Entity {
}
