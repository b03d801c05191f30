// Stand-in for Minecraft (MultiNoiseBiomeSourceParameterList): a named biome preset; holds its biomes only.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

/** The biomes of a multi-noise preset (their climate points are left out). */
public record MultiNoiseBiomeSourceParameterList(List<Holder<Biome>> biomes) {
	public static final Codec<Holder<MultiNoiseBiomeSourceParameterList>> CODEC =
			RegistryFixedCodec.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
}
