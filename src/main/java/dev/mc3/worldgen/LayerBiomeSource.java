package dev.mc3.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Wraps one layer's biome source and answers biomes in QuartPos layer coordinates.
 * possibleBiomes delegates to the layer's own biome source.
 */
final class LayerBiomeSource extends BiomeSource {
  private final Layer layer;

  LayerBiomeSource(Layer layer) {
    this.layer = layer;
  }

  @Override
  protected MapCodec<? extends BiomeSource> codec() {
    return LayeredBiomeSource.CODEC;
  }

  @Override
  protected Stream<Holder<Biome>> collectPossibleBiomes() {
    return this.layer.biomeSource().possibleBiomes().stream();
  }

  @Override
  public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
    return sample(this.layer, quartX, quartY, quartZ, sampler);
  }

  /** Samples the layer's biome source with coordinates scaled by its biome spread. */
  static Holder<Biome> sample(
      Layer layer,
      int nativeQuartX,
      int nativeQuartY,
      int nativeQuartZ,
      Climate.Sampler sampler) {
    LayerRules.BiomeSpread spread = layer.rules().biomeSpread();
    return layer.biomeSource().getNoiseBiome(
        scale(nativeQuartX, spread.horizontal()),
        scale(nativeQuartY, spread.vertical()),
        scale(nativeQuartZ, spread.horizontal()),
        sampler);
  }

  /** Divides by the spread, flooring and saturating to the int range. */
  private static int scale(int coordinate, double spread) {
    double scaled = Math.floor((double) coordinate / spread);
    if (scaled <= (double) Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    if (scaled >= (double) Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    return (int) scaled;
  }
}
