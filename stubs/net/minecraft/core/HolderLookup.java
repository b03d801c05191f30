// Stand-in for Minecraft (HolderLookup): registries by key, as handed to codecs and world generation.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** A getter over one registry's holders. */
public interface HolderLookup<T> extends HolderGetter<T> {
	/** The lookup of one registry, knowing its own key. */
	interface RegistryLookup<T> extends HolderLookup<T> {
		ResourceKey<? extends Registry<? extends T>> key();
	}

	/** A set of registry lookups. */
	interface Provider {
		<T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry);

		default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
			return this.<T>lookup(registry).orElseThrow(() -> new IllegalStateException("Registry " + registry.identifier() + " not found"));
		}

		/** Ops that let codecs resolve registry references through this provider. */
		default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
			return new RegistryOps<>(ops, this);
		}

		static Provider create(Stream<RegistryLookup<?>> lookups) {
			Map<ResourceKey<?>, RegistryLookup<?>> byKey = lookups.collect(Collectors.toMap(RegistryLookup::key, Function.identity()));
			return new Provider() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
					return Optional.ofNullable((RegistryLookup<T>) byKey.get(registry));
				}
			};
		}
	}
}
