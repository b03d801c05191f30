// Stand-in for Minecraft (mapped registry): a writable registry over two maps of holders.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * Keeps holders by identifier, by value identity and in registration order. Unlike Minecraft's
 * registry, it never freezes, and a value registered again under a second key quietly takes the
 * new key instead of throwing.
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, Holder.Reference<T>> byKey = new ConcurrentHashMap<>();
	private final Map<T, Identifier> keys = new IdentityHashMap<>();
	private final List<Holder.Reference<T>> byOrder = new CopyOnWriteArrayList<>();

	public MappedRegistry(final ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	@Override
	public void register(final Identifier key, final T value) {
		this.register(ResourceKey.create(this.key, key), value);
	}

	public synchronized Holder.Reference<T> register(final ResourceKey<T> key, final T value) {
		final Holder.Reference<T> holder = new Holder.Reference<>(key, value);
		if (this.byKey.putIfAbsent(key.identifier(), holder) != null) {
			throw new IllegalStateException("Adding duplicate key '" + key.identifier() + "' to registry");
		}
		this.keys.put(value, key.identifier());
		this.byOrder.add(holder);
		return holder;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return this.key;
	}

	@Override
	public synchronized @Nullable Identifier getKey(final T value) {
		return this.keys.get(value);
	}

	@Override
	public @Nullable T getValue(final @Nullable Identifier key) {
		final Holder.Reference<T> holder = key == null ? null : this.byKey.get(key);
		return holder == null ? null : holder.value();
	}

	@Override
	public boolean containsKey(final Identifier key) {
		return this.byKey.containsKey(key);
	}

	@Override
	public Iterator<T> iterator() {
		return this.byOrder.stream().map(Holder.Reference::value).iterator();
	}

	@Override
	public Optional<Holder.Reference<T>> get(final ResourceKey<T> key) {
		return Optional.ofNullable(this.byKey.get(key.identifier()));
	}
}
