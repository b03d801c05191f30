// Stand-in for Minecraft (RegistryAccess): the registries of a running game.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** The game's registries. */
public interface RegistryAccess extends HolderLookup.Provider {
	@Override
	<E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registry);

	@Override
	default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registry) {
		return this.<E>lookup(registry).orElseThrow(() -> new IllegalStateException("Missing registry: " + registry));
	}
}
