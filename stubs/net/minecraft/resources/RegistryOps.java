// Stand-in for Minecraft (RegistryOps): ops carrying the registries that codecs resolve references through.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/** Ops with a {@link HolderLookup.Provider}. */
public class RegistryOps<T> extends DelegatingOps<T> {
	private final HolderLookup.Provider registries;

	public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
		super(delegate);
		this.registries = registries;
	}

	public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registry) {
		return this.registries.<E>lookup(registry).map(lookup -> lookup);
	}

	/** A field-less map codec yielding the registered element {@code key}, taken from the ops' registries. */
	public static <E> MapCodec<Holder.Reference<E>> retrieveElement(ResourceKey<E> key) {
		ResourceKey<Registry<E>> registry = ResourceKey.createRegistryKey(key.registry());
		return new MapCodec<>() {
			@Override
			public <T> DataResult<Holder.Reference<E>> decode(DynamicOps<T> ops, Map<String, T> input) {
				// Ops that are not RegistryOps also give the "Can't find value" error here, where
				// Minecraft reports that they are not registry ops.
				Optional<Holder.Reference<E>> element = ops instanceof RegistryOps<T> registryOps
						? registryOps.getter(registry).flatMap(getter -> getter.get(key))
						: Optional.empty();
				return element.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Can't find value: " + key));
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(Holder.Reference<E> value, DynamicOps<T> ops, Map<String, T> output) {
				return DataResult.success(output);
			}
		};
	}
}
