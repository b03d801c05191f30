// Stand-in for Minecraft (BiomeSources): registers the built-in biome source types.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** Built-in biome source types. */
public final class BiomeSources {
	private BiomeSources() {
	}

	public static MapCodec<? extends BiomeSource> bootstrap(Registry<MapCodec<? extends BiomeSource>> registry) {
		Registry.register(registry, Identifier.withDefaultNamespace("multi_noise"), MultiNoiseBiomeSource.CODEC);
		return Registry.register(registry, Identifier.withDefaultNamespace("the_end"), TheEndBiomeSource.CODEC);
	}
}
