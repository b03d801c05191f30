// Stand-in for Minecraft (EntityTypes): the entity kinds the project names.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.monster.Ravager;

/** Built-in entity types. */
public final class EntityTypes {
	public static final EntityType<SkeletonHorse> SKELETON_HORSE = new EntityType<>(MobCategory.CREATURE, level -> new SkeletonHorse());
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(MobCategory.MISC, level -> new LightningBolt());
	public static final EntityType<Ravager> RAVAGER = new EntityType<>(MobCategory.MONSTER, level -> new Ravager());

	private EntityTypes() {
	}
}
