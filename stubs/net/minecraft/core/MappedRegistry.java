// Stand-in for Minecraft (mapped registry): a writable registry over two maps.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class MappedRegistry<T> implements WritableRegistry<T> {
	private final Map<Identifier, T> byKey = new ConcurrentHashMap<>();
	private final Map<T, Identifier> keys = new IdentityHashMap<>();

	@Override
	public synchronized void register(final Identifier key, final T value) {
		if (this.byKey.putIfAbsent(key, value) != null) {
			throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
		}
		this.keys.put(value, key);
	}

	@Override
	public synchronized @Nullable Identifier getKey(final T value) {
		return this.keys.get(value);
	}

	@Override
	public @Nullable T getValue(final @Nullable Identifier key) {
		return key == null ? null : this.byKey.get(key);
	}

	@Override
	public boolean containsKey(final Identifier key) {
		return this.byKey.containsKey(key);
	}
}
