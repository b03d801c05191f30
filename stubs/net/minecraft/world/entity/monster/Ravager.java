// Stand-in for Minecraft (Ravager): the raid's beast.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

/** A ravager. */
public class Ravager extends LivingEntity {
}
