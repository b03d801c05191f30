// Stand-in for Minecraft (StructureSet): structures placed together by one placement.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures sharing a placement, picked by weight. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
	/** A structure with its weight. */
	public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
	}
}
