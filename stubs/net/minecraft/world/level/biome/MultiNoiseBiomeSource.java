// Stand-in for Minecraft (MultiNoiseBiomeSource): biomes from a climate preset; no climate search here.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** A biome source over a registered preset, written as {@code "preset": <id>}. */
public class MultiNoiseBiomeSource extends BiomeSource {
	public static final MapCodec<MultiNoiseBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			MultiNoiseBiomeSourceParameterList.CODEC.fieldOf("preset").forGetter((MultiNoiseBiomeSource source) -> source.preset)
	).apply(i, MultiNoiseBiomeSource::new));

	private final Holder<MultiNoiseBiomeSourceParameterList> preset;

	private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> preset) {
		this.preset = preset;
	}

	public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
		return new MultiNoiseBiomeSource(preset);
	}

	/** Whether this source is the stock one of {@code preset}. */
	public boolean stable(ResourceKey<MultiNoiseBiomeSourceParameterList> preset) {
		return this.preset.is(preset);
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return this.preset.value().biomes().stream();
	}

	/** Inert: no climate search; answers the preset's first biome. */
	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		return this.preset.value().biomes().getFirst();
	}
}
