// Stand-in for Minecraft (Beardifier): terrain adaptation around structure pieces; holds its inputs, adapts nothing.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.jspecify.annotations.Nullable;

/** The structure pieces and jigsaw junctions that terrain is shaped around, and the box they affect. */
public class Beardifier {
	public static final Beardifier EMPTY = new Beardifier(List.of(), List.of(), null);

	private final List<Rigid> pieces;
	private final List<JigsawJunction> junctions;
	private final @Nullable BoundingBox affectedBox;

	public Beardifier(List<Rigid> pieces, List<JigsawJunction> junctions, @Nullable BoundingBox affectedBox) {
		this.pieces = pieces;
		this.junctions = junctions;
		this.affectedBox = affectedBox;
	}

	/** The beard of the structure starts around the chunk; the stand-in's starts have no rigid pieces, so it is empty. */
	public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos chunkPos) {
		return EMPTY;
	}

	/** A rigid structure piece with its terrain adjustment. */
	public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
	}
}
