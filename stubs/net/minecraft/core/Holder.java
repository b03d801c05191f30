// Stand-in for Minecraft (Holder): a registry entry, or a value held directly.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A value, registered under a key ({@link Reference}) or not ({@link Direct}). */
public interface Holder<T> {
	T value();

	Optional<ResourceKey<T>> unwrapKey();

	default boolean is(ResourceKey<T> key) {
		return this.unwrapKey().filter(key::equals).isPresent();
	}

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	record Direct<T>(T value) implements Holder<T> {
		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}
	}

	/** The holder of a registered value. */
	final class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;

		Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> key() {
			return this.key;
		}

		@Override
		public T value() {
			return this.value;
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.of(this.key);
		}

		@Override
		public String toString() {
			return "Reference{" + this.key + "=" + this.value + "}";
		}
	}
}
