// Stand-in for Minecraft (LevelStem): a dimension, its type and generator.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension: its type and its chunk generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
	public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			DimensionType.CODEC.fieldOf("type").forGetter(LevelStem::type),
			ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator)
	).apply(instance, LevelStem::new));
	public static final ResourceKey<LevelStem> OVERWORLD =
			ResourceKey.create(Registries.LEVEL_STEM, Identifier.withDefaultNamespace("overworld"));
}
