// Stand-in for Minecraft (EntityTypes): the entity kinds the project names.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.monster.Ravager;

/** Built-in entity types. */
public final class EntityTypes {
	/**
	 * The factories here ignore the level and build bare entities; Minecraft's entity constructors
	 * take the entity type and the level.
	 */
	public static final EntityType<SkeletonHorse> SKELETON_HORSE = register("skeleton_horse",
			new EntityType<>(MobCategory.CREATURE, level -> new SkeletonHorse()));
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
			new EntityType<>(MobCategory.MISC, level -> new LightningBolt()));
	public static final EntityType<Ravager> RAVAGER = register("ravager", new EntityType<>(MobCategory.MONSTER, level -> new Ravager()));

	private EntityTypes() {
	}

	private static <T extends Entity> EntityType<T> register(final String name, final EntityType<T> type) {
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), type);
	}
}
