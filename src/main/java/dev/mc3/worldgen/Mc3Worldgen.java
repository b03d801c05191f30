package dev.mc3.worldgen;

import dev.mc3.api.Cubic;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** Registers the layered chunk generator and biome source under the {@code mc3} namespace. */
public final class Mc3Worldgen {

	/** The {@code mc3:layered} id shared by the layered chunk generator and biome source registries. */
	public static final Identifier LAYERED_ID = Identifier.fromNamespaceAndPath("mc3", "layered");

	/** The world-preset key built from {@link dev.mc3.api.Cubic#CUBIC_ID}. */
	public static final ResourceKey<WorldPreset> CUBIC_WORLD_PRESET = ResourceKey.create(Registries.WORLD_PRESET, Cubic.CUBIC_ID);

	private Mc3Worldgen() {
	}

	public static void init() {
		Registry.register(BuiltInRegistries.CHUNK_GENERATOR, LAYERED_ID, LayeredChunkGenerator.CODEC);
		Registry.register(BuiltInRegistries.BIOME_SOURCE, LAYERED_ID, LayeredBiomeSource.CODEC);
	}
}
