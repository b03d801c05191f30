// Stand-in for Minecraft (SerializableChunkData): a chunk in its saved form.
package net.minecraft.world.level.chunk.storage;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jspecify.annotations.Nullable;

/** The saved form of a chunk: its position and its sections. */
public record SerializableChunkData(PalettedContainerFactory containerFactory, ChunkPos chunkPos, List<SectionData> sectionData) {
	/** One saved section with its light. */
	public record SectionData(int y, @Nullable LevelChunkSection chunkSection, @Nullable DataLayer blockLight,
			@Nullable DataLayer skyLight) {
	}
}
