// Stand-in for Minecraft (registry): values keyed by identifier.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
	@Override
	ResourceKey<? extends Registry<T>> key();

	@Nullable Identifier getKey(T value);

	@Nullable T getValue(@Nullable Identifier key);

	boolean containsKey(Identifier key);

	/** Writes a value as its identifier and reads it back from one. */
	default Codec<T> byNameCodec() {
		return Identifier.CODEC.comapFlatMap(
				identifier -> {
					final T value = this.getValue(identifier);
					return value != null ? DataResult.success(value)
							: DataResult.error(() -> "Unknown registry key in " + this.key().identifier() + ": " + identifier);
				},
				value -> {
					final Identifier identifier = this.getKey(value);
					if (identifier == null) {
						throw new IllegalStateException("Unregistered value in " + this.key().identifier() + ": " + value);
					}
					return identifier;
				});
	}

	static <V, T extends V> T register(final Registry<V> registry, final Identifier key, final T value) {
		((WritableRegistry<V>) registry).register(key, value);
		return value;
	}
}
