// Stand-in for Minecraft (RegistryFixedCodec): a registered holder written as its identifier.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** Encodes a holder as its key's identifier; decodes through the registries of {@link RegistryOps}. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
	private final ResourceKey<? extends Registry<E>> registry;

	private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registry) {
		this.registry = registry;
	}

	public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registry) {
		return new RegistryFixedCodec<>(registry);
	}

	@Override
	public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops) {
		// Encodes with any ops and never checks that the holder belongs to their registries;
		// Minecraft needs RegistryOps here and gives an error for any other ops.
		return input.unwrapKey()
				.map(key -> Identifier.CODEC.encode(key.identifier(), ops))
				.orElseGet(() -> DataResult.error(() -> "Can't encode an unregistered value of " + this.registry.identifier()));
	}

	@Override
	public <T> DataResult<Holder<E>> decode(DynamicOps<T> ops, T input) {
		return Identifier.CODEC.decode(ops, input).flatMap(identifier -> {
			if (!(ops instanceof RegistryOps<T> registryOps)) {
				return DataResult.error(() -> "Can't access registry " + this.registry.identifier());
			}
			return registryOps.getter(this.registry)
					.flatMap(getter -> getter.get(ResourceKey.create(this.registry, identifier)))
					.<DataResult<Holder<E>>>map(DataResult::success)
					.orElseGet(() -> DataResult.error(() -> "Failed to get element " + identifier + " of " + this.registry.identifier()));
		});
	}
}
