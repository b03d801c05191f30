// Stand-in for Minecraft (WorldPreset): a named set of dimensions offered at world creation.
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions of a preset, read from its data file. */
public record WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
	public static final Codec<WorldPreset> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.unboundedMap(ResourceKey.codec(net.minecraft.core.registries.Registries.LEVEL_STEM), LevelStem.CODEC)
					.fieldOf("dimensions").forGetter(WorldPreset::dimensions)
	).apply(instance, WorldPreset::new));
}
