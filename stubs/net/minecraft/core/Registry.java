// Stand-in for Minecraft (registry): values keyed by identifier.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public interface Registry<T> {
	@Nullable Identifier getKey(T value);

	@Nullable T getValue(@Nullable Identifier key);

	boolean containsKey(Identifier key);

	static <V, T extends V> T register(final Registry<V> registry, final Identifier key, final T value) {
		((WritableRegistry<V>) registry).register(key, value);
		return value;
	}
}
