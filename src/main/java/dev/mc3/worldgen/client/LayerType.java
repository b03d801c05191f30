package dev.mc3.worldgen.client;

import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayerRules;
import dev.mc3.worldgen.LayerVerticalMode;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.jspecify.annotations.Nullable;

public enum LayerType {
	OVERWORLD(NoiseGeneratorSettings.OVERWORLD, MultiNoiseBiomeSourceParameterLists.OVERWORLD, "Overworld"),
	NETHER(NoiseGeneratorSettings.NETHER, MultiNoiseBiomeSourceParameterLists.NETHER, "Nether"),
	END(NoiseGeneratorSettings.END, null, "The End"),
	CAVES(NoiseGeneratorSettings.CAVES, MultiNoiseBiomeSourceParameterLists.OVERWORLD, "Caves"),
	FLOATING_ISLANDS(NoiseGeneratorSettings.FLOATING_ISLANDS, null, "Floating Islands");

	private final ResourceKey<NoiseGeneratorSettings> settings;
	private final @Nullable ResourceKey<MultiNoiseBiomeSourceParameterList> biomePreset;
	private final String displayName;

	LayerType(ResourceKey<NoiseGeneratorSettings> settings, @Nullable ResourceKey<MultiNoiseBiomeSourceParameterList> biomePreset, String displayName) {
		this.settings = settings;
		this.biomePreset = biomePreset;
		this.displayName = displayName;
	}

	/** Human-readable name shown in the UI. */
	public String displayName() { return this.displayName; }

	/** Identifier of this type's biome preset, or the End's for End-style biome sources. */
	public String biomePresetName() {
		return this.biomePreset != null ? this.biomePreset.identifier().toString() : "minecraft:the_end";
	}

	/**
	 * Builds a layer of this type spanning {@code [minY, maxY]}. Only overworld
	 * layers use absolute vertical coordinates; all others are translated.
	 */
	public Layer buildLayer(HolderLookup.Provider registries, int minY, int maxY,
			boolean primary) {
		Holder<NoiseGeneratorSettings> settings = registries
				.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(this.settings);
		BiomeSource biomeSource;
		if (this.biomePreset != null) {
			Holder<MultiNoiseBiomeSourceParameterList> preset = registries
					.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
					.getOrThrow(this.biomePreset);
			biomeSource = MultiNoiseBiomeSource.createFromPreset(preset);
		} else {
			biomeSource = TheEndBiomeSource.create(registries.lookupOrThrow(Registries.BIOME));
		}
		LayerVerticalMode verticalMode = this == OVERWORLD
				? LayerVerticalMode.ABSOLUTE : LayerVerticalMode.TRANSLATED;
		return new Layer(minY, maxY, settings, biomeSource, primary, verticalMode,
				LayerRules.DEFAULT);
	}

	/** The layer type for the given noise settings, for classifying existing layers. */
	public static LayerType of(Holder<NoiseGeneratorSettings> settings) {
		for (LayerType type : values()) {
			if (settings.is(type.settings)) return type;
		}
		// Unknown settings fall back to the overworld type.
		return OVERWORLD;
	}

	/** Whether {@code layer} is exactly this layer type's stock configuration. */
	public boolean matches(Layer layer) {
		if (!layer.settings().is(this.settings)) return false;
		if (this.biomePreset != null) {
			return layer.biomeSource() instanceof MultiNoiseBiomeSource source
					&& source.stable(this.biomePreset);
		}
		return layer.biomeSource() instanceof TheEndBiomeSource;
	}
}
