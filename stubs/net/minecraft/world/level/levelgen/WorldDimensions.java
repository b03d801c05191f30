// Stand-in for Minecraft (WorldDimensions): a world's dimensions.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;

/** The level stems of a world by key. */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
	public static final MapCodec<WorldDimensions> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Codec.unboundedMap(ResourceKey.codec(Registries.LEVEL_STEM), LevelStem.CODEC).fieldOf("dimensions").forGetter(WorldDimensions::dimensions)
	).apply(instance, WorldDimensions::new));

	public WorldDimensions(Registry<LevelStem> registry) {
		this(byKey(registry));
	}

	private static Map<ResourceKey<LevelStem>, LevelStem> byKey(Registry<LevelStem> registry) {
		Map<ResourceKey<LevelStem>, LevelStem> dimensions = new LinkedHashMap<>();
		registry.entrySet().forEach(entry -> dimensions.put(entry.getKey(), entry.getValue()));
		return dimensions;
	}

	public Optional<LevelStem> get(ResourceKey<LevelStem> key) {
		return Optional.ofNullable(this.dimensions.get(key));
	}

	/** These dimensions with the overworld's generator replaced. */
	public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) {
		// The registries argument is ignored, and a world without an overworld stays without one,
		// unlike Minecraft, which then adds one with the built-in overworld dimension type.
		Map<ResourceKey<LevelStem>, LevelStem> replaced = new LinkedHashMap<>(this.dimensions);
		LevelStem overworld = replaced.get(LevelStem.OVERWORLD);
		if (overworld != null) {
			replaced.put(LevelStem.OVERWORLD, new LevelStem(overworld.type(), generator));
		}
		return new WorldDimensions(replaced);
	}

	/** These dimensions over the datapack's: a registry holding these, then the datapack's others. */
	public Complete bake(Registry<LevelStem> datapackDimensions) {
		// Entries are registered in map order and the registry is left unfrozen, unlike Minecraft,
		// which puts overworld, nether and end first and freezes the baked registry.
		MappedRegistry<LevelStem> baked = new MappedRegistry<>(Registries.LEVEL_STEM);
		this.dimensions.forEach(baked::register);
		for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : datapackDimensions.entrySet()) {
			if (!this.dimensions.containsKey(entry.getKey())) {
				baked.register(entry.getKey(), entry.getValue());
			}
		}
		return new Complete(baked);
	}

	/** Every dimension of the world. */
	public record Complete(Registry<LevelStem> dimensions) {
	}
}
