// Stand-in for Minecraft (TheEndBiomeSource): the End's biomes; no island sampling here.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.RegistryOps;

/** The End biome source; written with no fields, its biomes taken from the registries. */
public class TheEndBiomeSource extends BiomeSource {
	public static final MapCodec<TheEndBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			RegistryOps.retrieveElement(Biomes.THE_END).forGetter((TheEndBiomeSource source) -> source.end),
			RegistryOps.retrieveElement(Biomes.END_HIGHLANDS).forGetter((TheEndBiomeSource source) -> source.highlands),
			RegistryOps.retrieveElement(Biomes.END_MIDLANDS).forGetter((TheEndBiomeSource source) -> source.midlands),
			RegistryOps.retrieveElement(Biomes.SMALL_END_ISLANDS).forGetter((TheEndBiomeSource source) -> source.islands),
			RegistryOps.retrieveElement(Biomes.END_BARRENS).forGetter((TheEndBiomeSource source) -> source.barrens)
	).apply(i, TheEndBiomeSource::new));

	private final Holder.Reference<Biome> end;
	private final Holder.Reference<Biome> highlands;
	private final Holder.Reference<Biome> midlands;
	private final Holder.Reference<Biome> islands;
	private final Holder.Reference<Biome> barrens;

	private TheEndBiomeSource(Holder.Reference<Biome> end, Holder.Reference<Biome> highlands, Holder.Reference<Biome> midlands,
			Holder.Reference<Biome> islands, Holder.Reference<Biome> barrens) {
		this.end = end;
		this.highlands = highlands;
		this.midlands = midlands;
		this.islands = islands;
		this.barrens = barrens;
	}

	public static TheEndBiomeSource create(HolderGetter<Biome> biomes) {
		return new TheEndBiomeSource(biomes.getOrThrow(Biomes.THE_END), biomes.getOrThrow(Biomes.END_HIGHLANDS),
				biomes.getOrThrow(Biomes.END_MIDLANDS), biomes.getOrThrow(Biomes.SMALL_END_ISLANDS), biomes.getOrThrow(Biomes.END_BARRENS));
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return Stream.of(this.end, this.highlands, this.midlands, this.islands, this.barrens);
	}

	/** Inert: no island noise; answers the central End biome. */
	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		// Minecraft answers the_end only within 64 chunks of the origin and picks among the other
		// four by island density beyond.
		return this.end;
	}
}
