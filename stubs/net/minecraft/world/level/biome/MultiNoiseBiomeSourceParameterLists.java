// Stand-in for Minecraft (MultiNoiseBiomeSourceParameterLists): keys of the built-in multi-noise presets.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Built-in multi-noise preset keys. */
public final class MultiNoiseBiomeSourceParameterLists {
	public static final ResourceKey<MultiNoiseBiomeSourceParameterList> NETHER = key("nether");
	public static final ResourceKey<MultiNoiseBiomeSourceParameterList> OVERWORLD = key("overworld");

	private MultiNoiseBiomeSourceParameterLists() {
	}

	private static ResourceKey<MultiNoiseBiomeSourceParameterList> key(String path) {
		return ResourceKey.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, Identifier.withDefaultNamespace(path));
	}
}
