// Stand-in for Minecraft (EntityType): a kind of entity, registered in the entity type registry.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A registered entity kind with its spawn category. */
public final class EntityType<T extends Entity> {
	public static final Codec<EntityType<?>> CODEC = BuiltInRegistries.ENTITY_TYPE.byNameCodec();

	private final MobCategory category;

	public EntityType(MobCategory category) {
		this.category = category;
	}

	public static Identifier getKey(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(type);
	}

	public MobCategory getCategory() {
		return this.category;
	}
}
