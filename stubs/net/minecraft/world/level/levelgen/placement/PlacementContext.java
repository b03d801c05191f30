// Stand-in for Minecraft (PlacementContext): what placement modifiers read.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The level, generator and feature of a placement. */
public record PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
}
