package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.jspecify.annotations.Nullable;

/**
 * Biome source over a vertical stack of layers. A query is routed to the layer holding its Y (or the nearest one)
 * and sampled in that layer's generator-local Y.
 */
public class LayeredBiomeSource extends BiomeSource {

	public static final MapCodec<LayeredBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Layer.STACK_CODEC.fieldOf("layers").forGetter(LayeredBiomeSource::layers)
	).apply(i, LayeredBiomeSource::new));

	private final List<Layer> layers;
	/** Per-layer samplers, index-aligned with {@link #layers()}; null until installed. */
	private volatile @Nullable List<Climate.Sampler> layerSamplers;

	public LayeredBiomeSource(List<Layer> layers) {
		this.layers = List.copyOf(layers);
	}

	public List<Layer> layers() {
		return this.layers;
	}

	/**
	 * Installs the per-layer samplers, index-aligned with {@link #layers()}.
	 */
	public void setLayerSamplers(List<Climate.Sampler> samplers) {
		if (samplers.size() != this.layers.size()) {
			throw new IllegalArgumentException("Sampler count " + samplers.size()
					+ " does not match layer count " + this.layers.size());
		}
		this.layerSamplers = List.copyOf(samplers);
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return this.layers.stream().flatMap(layer -> layer.biomeSource().possibleBiomes().stream());
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		int index = layerIndexForY(QuartPos.toBlock(quartY));
		Layer layer = this.layers.get(index);
		List<Climate.Sampler> samplers = this.layerSamplers;
		Climate.Sampler layerSampler = samplers != null ? samplers.get(index) : sampler;
		return LayerBiomeSource.sample(
				layer,
				quartX,
				layer.generatorQuartY(quartY),
				quartZ,
				layerSampler
		);
	}

	// Index of the layer containing blockY, or of the nearest layer by distance when none contains it.
	private int layerIndexForY(int blockY) {
		int nearest = 0;
		int nearestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < this.layers.size(); i++) {
			Layer layer = this.layers.get(i);
			if (layer.contains(blockY)) {
				return i;
			}
			int distance = blockY < layer.minY() ? layer.minY() - blockY : blockY - layer.maxY();
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = i;
			}
		}
		return nearest;
	}
}
