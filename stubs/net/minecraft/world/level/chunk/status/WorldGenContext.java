// Stand-in for Minecraft (WorldGenContext): what chunk steps generate with.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The level and generator of chunk steps. */
public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
