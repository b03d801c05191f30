// Stand-in for Minecraft (HolderGetter): looks registered holders up by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Finds the holder registered under a key. */
public interface HolderGetter<T> {
	Optional<Holder.Reference<T>> get(ResourceKey<T> key);

	default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
		return this.get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
	}
}
