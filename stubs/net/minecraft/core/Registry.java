// Stand-in for Minecraft (registry): values keyed by identifier.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * Declares lookups by identifier and by key. Unlike Minecraft, entrySet builds a fresh, modifiable
 * copy on every call rather than a read-only view of the registry.
 */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
	@Override
	ResourceKey<? extends Registry<T>> key();

	@Nullable Identifier getKey(T value);

	@Nullable T getValue(@Nullable Identifier key);

	default @Nullable T getValue(ResourceKey<T> key) {
		return this.getValue(key.identifier());
	}

	boolean containsKey(Identifier key);

	default boolean containsKey(ResourceKey<T> key) {
		return this.containsKey(key.identifier());
	}

	default Stream<T> stream() {
		return StreamSupport.stream(this.spliterator(), false);
	}

	/** Every entry with its key, in the registry's order. */
	default Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
		final Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
		for (final T value : this) {
			entries.add(Map.entry(ResourceKey.create(this.key(), this.getKey(value)), value));
		}
		return entries;
	}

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
