// Stand-in for Minecraft (holder): a reference to a registry value, possibly keyed and tagged.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();

	boolean is(TagKey<T> tag);

	Optional<ResourceKey<T>> unwrapKey();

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
}
