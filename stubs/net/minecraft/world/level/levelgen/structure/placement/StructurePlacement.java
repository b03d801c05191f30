// Stand-in for Minecraft (StructurePlacement): in which columns a structure set starts.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Chooses the columns a structure set starts in. */
public abstract class StructurePlacement {
	public abstract boolean isStructureChunk(ChunkGeneratorStructureState structureState, int chunkX, int chunkZ);
}
