// Stand-in for Minecraft (Player): a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

/** A player. */
public abstract class Player extends LivingEntity {
}
