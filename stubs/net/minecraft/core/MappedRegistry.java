// Stand-in for Minecraft (MappedRegistry): the writable registry, keeping entries in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/** A registry filled by {@link #register}. */
public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, Holder.Reference<T>> byIdentifier = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public Holder.Reference<T> register(ResourceKey<T> key, T value) {
		if (this.byIdentifier.containsKey(key.identifier())) {
			throw new IllegalStateException("Duplicate registration in " + this.key.identifier() + ": " + key.identifier());
		}
		Holder.Reference<T> holder = new Holder.Reference<>(key, value);
		this.byIdentifier.put(key.identifier(), holder);
		this.byValue.put(value, holder);
		return holder;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return this.key;
	}

	@Override
	public @Nullable Identifier getKey(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder == null ? null : holder.key().identifier();
	}

	@Override
	public @Nullable T getValue(@Nullable Identifier identifier) {
		Holder.Reference<T> holder = this.byIdentifier.get(identifier);
		return holder == null ? null : holder.value();
	}

	@Override
	public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
		return Optional.ofNullable(this.byIdentifier.get(key.identifier()));
	}
}
