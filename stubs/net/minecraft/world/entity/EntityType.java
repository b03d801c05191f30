// Stand-in for Minecraft (EntityType): a kind of entity, registered in the entity type registry.
package net.minecraft.world.entity;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A registered entity kind with its spawn category. */
public final class EntityType<T extends Entity> {
	public static final Codec<EntityType<?>> CODEC = BuiltInRegistries.ENTITY_TYPE.byNameCodec();

	private final MobCategory category;
	private final @Nullable Function<Level, T> factory;

	public EntityType(MobCategory category) {
		this(category, null);
	}

	public EntityType(MobCategory category, @Nullable Function<Level, T> factory) {
		this.category = category;
		this.factory = factory;
	}

	public static Identifier getKey(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(type);
	}

	public MobCategory getCategory() {
		return this.category;
	}

	/** A new entity of this type in {@code level}; null for types the stand-in cannot create. */
	public @Nullable T create(Level level, EntitySpawnReason reason) {
		// Null only without a factory; Minecraft returns null for types whose feature flags are
		// off.
		if (this.factory == null) {
			return null;
		}
		T entity = this.factory.apply(level);
		entity.setLevel(level);
		return entity;
	}
}
