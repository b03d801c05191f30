// Stand-in for Minecraft (resource key): an id inside a named registry; keys are interned.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
	/**
	 * This stub holds interned keys by strong reference, so a key once created is never released;
	 * Minecraft keeps these values weakly, so unused keys can be collected.
	 */
	private static final ConcurrentMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
	private static final Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");
	private final Identifier registryName;
	private final Identifier identifier;

	private ResourceKey(final Identifier registryName, final Identifier identifier) {
		this.registryName = registryName;
		this.identifier = identifier;
	}

	public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registryKey, final Identifier identifier) {
		return create(registryKey.identifier, identifier);
	}

	public static <T> ResourceKey<Registry<T>> createRegistryKey(final Identifier identifier) {
		return create(ROOT_REGISTRY_NAME, identifier);
	}

	@SuppressWarnings("unchecked")
	private static <T> ResourceKey<T> create(final Identifier registryName, final Identifier identifier) {
		return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + ":" + identifier, ignored -> new ResourceKey<>(registryName, identifier));
	}

	/** Keys of the registry, written as their identifier. */
	public static <T> Codec<ResourceKey<T>> codec(final ResourceKey<? extends Registry<T>> registryKey) {
		return Identifier.CODEC.comapFlatMap(identifier -> DataResult.success(create(registryKey, identifier)), ResourceKey::identifier);
	}

	public Identifier identifier() {
		return this.identifier;
	}

	/** The identifier of the registry this key belongs to. */
	public Identifier registry() {
		return this.registryName;
	}

	@Override
	public String toString() {
		return "ResourceKey[" + this.registryName + " / " + this.identifier + "]";
	}
}
