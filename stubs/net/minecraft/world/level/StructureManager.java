// Stand-in for Minecraft (StructureManager): a level's structure starts.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/** Structure starts kept by the level's chunks. */
public class StructureManager {
	private final LevelAccessor level;
	private final WorldOptions worldOptions;

	public StructureManager(LevelAccessor level, WorldOptions worldOptions, @Nullable StructureCheck structureCheck) {
		this.level = level;
		this.worldOptions = worldOptions;
	}

	public RegistryAccess registryAccess() {
		return this.level.registryAccess();
	}

	public boolean shouldGenerateStructures() {
		return this.worldOptions.generateStructures();
	}

	/** The structure's valid start kept by the section's column. */
	public List<StructureStart> startsForStructure(SectionPos sourcePos, Structure structure) {
		ChunkAccess chunk = this.level.getChunk(sourcePos.x(), sourcePos.z(), ChunkStatus.STRUCTURE_STARTS, false);
		StructureStart start = chunk == null ? null : chunk.getStartForStructure(structure);
		return start != null && start.isValid() ? List.of(start) : List.of();
	}

	/** The valid start of the structure whose box holds the position, among the starts of the position's column. */
	public StructureStart getStructureAt(BlockPos pos, Structure structure) {
		for (StructureStart start : this.startsForStructure(SectionPos.of(pos), structure)) {
			if (start.getBoundingBox().isInside(pos)) {
				return start;
			}
		}
		return StructureStart.INVALID_START;
	}

	public void setStartForStructure(SectionPos sourcePos, Structure structure, StructureStart start, ChunkAccess chunk) {
		chunk.setStartForStructure(structure, start);
	}
}
