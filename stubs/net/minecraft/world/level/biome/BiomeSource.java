// Stand-in for Minecraft (BiomeSource): answers the biome at a quart position; written with its type.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** Source of biomes; {@link #CODEC} dispatches on the {@code type} registered in the biome source registry. */
public abstract class BiomeSource implements BiomeResolver {
	public static final Codec<BiomeSource> CODEC =
			BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatch("type", BiomeSource::codec, Function.identity());

	protected abstract MapCodec<? extends BiomeSource> codec();

	protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

	/**
	 * Builds a fresh mutable set on each call; Minecraft caches one immutable set.
	 */
	public Set<Holder<Biome>> possibleBiomes() {
		return this.collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
