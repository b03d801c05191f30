// Stand-in for Minecraft (ChunkGeneratorStructureState): the structure sets a level places.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** A level's seed, random state and the structure sets it can place. */
public final class ChunkGeneratorStructureState {
	private final RandomState randomState;
	private final long levelSeed;
	private final List<Holder<StructureSet>> possibleStructureSets;

	public ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> possibleStructureSets) {
		this.randomState = randomState;
		this.levelSeed = levelSeed;
		this.possibleStructureSets = List.copyOf(possibleStructureSets);
	}

	public List<Holder<StructureSet>> possibleStructureSets() {
		return this.possibleStructureSets;
	}

	public RandomState randomState() {
		return this.randomState;
	}

	public long getLevelSeed() {
		return this.levelSeed;
	}
}
