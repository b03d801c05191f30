// Stand-in for Minecraft (holder): a reference to a registry value, possibly keyed and tagged.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();

	boolean is(TagKey<T> tag);

	Optional<ResourceKey<T>> unwrapKey();

	default boolean is(final ResourceKey<T> key) {
		return this.unwrapKey().filter(key::equals).isPresent();
	}

	/** The key's identifier, or a placeholder for a direct holder. */
	default String getRegisteredName() {
		return this.unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]");
	}

	static <T> Holder<T> direct(final T value) {
		return new Direct<>(value);
	}

	/** A bare value outside any registry: no key, no tags. */
	record Direct<T>(T value) implements Holder<T> {
		@Override
		public boolean is(final TagKey<T> tag) {
			return false;
		}

		@Override
		public Optional<ResourceKey<T>> unwrapKey() {
			return Optional.empty();
		}
	}

	/** The holder of a registered value; no tags are bound to it. */
	final class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;

		Reference(final ResourceKey<T> key, final T value) {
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
		public boolean is(final TagKey<T> tag) {
			return false;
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
