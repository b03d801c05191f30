// Stand-in for Minecraft (biome generation settings): a biome's carvers and features.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Carvers and the features of each decoration step. */
public record BiomeGenerationSettings(List<Holder<ConfiguredWorldCarver<?>>> carvers, List<HolderSet<PlacedFeature>> features) {
	public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of(), List.of());

	public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
		return this.carvers;
	}
}
