// Stand-in for Minecraft (StructureStart): a structure generated at a column, with its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.jspecify.annotations.Nullable;

/** A structure's start: its pieces and their bounding box; valid when it has pieces. Saved without its pieces here. */
public final class StructureStart {
	public static final String INVALID_START_ID = "INVALID";
	public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

	private final @Nullable Structure structure;
	private final ChunkPos chunkPos;
	private final int references;
	private final List<StructurePiece> pieces;

	public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
		this.structure = structure;
		this.chunkPos = chunkPos;
		this.references = references;
		this.pieces = List.copyOf(pieces);
	}

	public boolean isValid() {
		return !this.pieces.isEmpty();
	}

	public Structure getStructure() {
		return this.structure;
	}

	public List<StructurePiece> getPieces() {
		return this.pieces;
	}

	/** The box around every piece. */
	public BoundingBox getBoundingBox() {
		// With no pieces this stub gives a one-block-high box over the start's chunk column at y
		// 0, for example chunk (2, -1) gives x 32 to 47 and z -16 to -1, where Minecraft throws
		// when asked for the box of a start without pieces.
		if (this.pieces.isEmpty()) {
			int minX = this.chunkPos.x() << 4;
			int minZ = this.chunkPos.z() << 4;
			return new BoundingBox(minX, 0, minZ, minX + 15, 0, minZ + 15);
		}
		BoundingBox box = this.pieces.getFirst().getBoundingBox();
		int minX = box.minX(), minY = box.minY(), minZ = box.minZ(), maxX = box.maxX(), maxY = box.maxY(), maxZ = box.maxZ();
		for (StructurePiece piece : this.pieces) {
			BoundingBox other = piece.getBoundingBox();
			minX = Math.min(minX, other.minX());
			minY = Math.min(minY, other.minY());
			minZ = Math.min(minZ, other.minZ());
			maxX = Math.max(maxX, other.maxX());
			maxY = Math.max(maxY, other.maxY());
			maxZ = Math.max(maxZ, other.maxZ());
		}
		return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** Places the pieces intersecting the box. */
	public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
			BoundingBox chunkBox, ChunkPos chunkPos) {
		for (StructurePiece piece : this.pieces) {
			if (piece.getBoundingBox().intersects(chunkBox)) {
				// This stub hands each piece its own minimum corner as the reference position,
				// unlike Minecraft, which passes one position for all pieces taken from the first
				// piece's box.
				piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos,
						new net.minecraft.core.BlockPos(piece.getBoundingBox().minX(), piece.getBoundingBox().minY(), piece.getBoundingBox().minZ()));
			}
		}
	}

	public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
		CompoundTag tag = new CompoundTag();
		if (!this.isValid()) {
			tag.putString("id", INVALID_START_ID);
			return tag;
		}
		tag.putString("id", String.valueOf(context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(this.structure)));
		tag.putInt("ChunkX", chunkPos.x());
		tag.putInt("ChunkZ", chunkPos.z());
		tag.putInt("references", this.references);
		return tag;
	}

	/** Reloads a saved start; the stand-in keeps no pieces, so a saved valid start comes back without them. */
	public static @Nullable StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
		String id = tag.getStringOr("id", INVALID_START_ID);
		if (INVALID_START_ID.equals(id)) {
			return INVALID_START;
		}
		Structure structure = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.tryParse(id));
		if (structure == null) {
			return null;
		}
		return new StructureStart(structure, new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0)), tag.getIntOr("references", 0),
				List.of());
	}
}
