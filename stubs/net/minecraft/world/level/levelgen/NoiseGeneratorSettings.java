// Stand-in for Minecraft (NoiseGeneratorSettings): the settings of a noise chunk generator.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.resources.ResourceKey;

/** Noise generator settings, referenced by identifier in data. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings) {
	public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = RegistryFixedCodec.create(Registries.NOISE_SETTINGS);
	public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
	public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
	public static final ResourceKey<NoiseGeneratorSettings> END = key("end");
	public static final ResourceKey<NoiseGeneratorSettings> CAVES = key("caves");
	public static final ResourceKey<NoiseGeneratorSettings> FLOATING_ISLANDS = key("floating_islands");

	private static ResourceKey<NoiseGeneratorSettings> key(String path) {
		return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(path));
	}
}
