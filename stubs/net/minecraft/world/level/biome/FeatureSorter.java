// Stand-in for Minecraft (FeatureSorter): orders each step's features.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Orders the placed features of every step across biomes. */
public final class FeatureSorter {
	private FeatureSorter() {
	}

	/** Each step's features in first-seen order over the biomes, with their index. */
	public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> biomes, Function<T, List<HolderSet<PlacedFeature>>> featureGetter,
			boolean tryReduce) {
		List<List<PlacedFeature>> steps = new ArrayList<>();
		for (T biome : biomes) {
			List<HolderSet<PlacedFeature>> features = featureGetter.apply(biome);
			for (int step = 0; step < features.size(); step++) {
				while (steps.size() <= step) {
					steps.add(new ArrayList<>());
				}
				for (Holder<PlacedFeature> feature : features.get(step)) {
					if (!steps.get(step).contains(feature.value())) {
						steps.get(step).add(feature.value());
					}
				}
			}
		}
		List<StepFeatureData> result = new ArrayList<>(steps.size());
		for (List<PlacedFeature> step : steps) {
			Map<PlacedFeature, Integer> indices = new IdentityHashMap<>();
			for (int index = 0; index < step.size(); index++) {
				indices.put(step.get(index), index);
			}
			result.add(new StepFeatureData(List.copyOf(step), feature -> indices.getOrDefault(feature, -1)));
		}
		return result;
	}

	/** One step's features and each feature's index in them. */
	public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
	}
}
