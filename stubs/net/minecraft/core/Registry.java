// Stand-in for Minecraft (Registry): named values of one kind.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/** Values registered under identifiers; also the lookup of its own holders. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
	@Override
	ResourceKey<? extends Registry<T>> key();

	@Nullable Identifier getKey(T value);

	@Nullable T getValue(@Nullable Identifier identifier);

	/** Writes a value as its identifier and reads it back from one. */
	default Codec<T> byNameCodec() {
		return Identifier.CODEC.comapFlatMap(
				identifier -> {
					T value = this.getValue(identifier);
					return value != null ? DataResult.success(value)
							: DataResult.error(() -> "Unknown registry key in " + this.key().identifier() + ": " + identifier);
				},
				value -> {
					Identifier identifier = this.getKey(value);
					if (identifier == null) {
						throw new IllegalStateException("Unregistered value in " + this.key().identifier() + ": " + value);
					}
					return identifier;
				});
	}

	static <V, T extends V> T register(Registry<V> registry, Identifier identifier, T value) {
		return register(registry, ResourceKey.create(registry.key(), identifier), value);
	}

	static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		((MappedRegistry<V>) registry).register(key, value);
		return value;
	}
}
