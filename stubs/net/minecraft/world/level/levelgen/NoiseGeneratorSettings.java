// Stand-in for Minecraft (NoiseGeneratorSettings): the settings of a noise chunk generator.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Noise generator settings, referenced by identifier in data. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
		SurfaceRules.RuleSource surfaceRule, int seaLevel, boolean aquifersEnabled) {
	/**
	 * Takes only the identifier of registered settings; Minecraft's codec also reads settings
	 * written inline.
	 */
	public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = RegistryFixedCodec.create(Registries.NOISE_SETTINGS);
	public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
	public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
	public static final ResourceKey<NoiseGeneratorSettings> END = key("end");
	public static final ResourceKey<NoiseGeneratorSettings> CAVES = key("caves");
	public static final ResourceKey<NoiseGeneratorSettings> FLOATING_ISLANDS = key("floating_islands");

	/** Settings of the band with stone, water at sea level 63, no surface rule and no aquifers. */
	public NoiseGeneratorSettings(NoiseSettings noiseSettings) {
		this(noiseSettings, Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), new SurfaceRules.RuleSource() {
		}, 63, false);
	}

	/** Settings of an empty band, for generators that are not noise-based. */
	public static NoiseGeneratorSettings dummy() {
		return new NoiseGeneratorSettings(new NoiseSettings(0, 0), Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(),
				new SurfaceRules.RuleSource() {
				}, 63, false);
	}

	public boolean isAquifersEnabled() {
		return this.aquifersEnabled;
	}

	private static ResourceKey<NoiseGeneratorSettings> key(String path) {
		return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(path));
	}
}
