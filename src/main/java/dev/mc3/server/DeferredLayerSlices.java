package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Cubes of a column whose layer bands the deferred backend generated into the column's sections: sliced
 * into generated cubes for the repository, or imported into cubes that were already resident when a
 * band landed.
 */
public final class DeferredLayerSlices {
	private DeferredLayerSlices() {
	}

	/**
	 * Converts a chunk post-processing offset ({@code x | y << 4 | z << 8}, the layout of
	 * {@code ProtoChunk.packOffsetCoordinates}) to the {@link CubePos#packLocal} layout.
	 */
	static short cubeLocalPostProcessing(short packed) {
		// Only the low 12 bits are read. For example, 0x321 unpacks to x 1, y 2, z 3 before being
		// repacked in cube-local order.
		return CubePos.packLocal(packed & 15, (packed >>> 4) & 15, (packed >>> 8) & 15);
	}

	/**
	 * Slices the cube out of its loaded column, owned by the first layer mapped to it. The band sections
	 * were written without the light engine, so the cube's light is derived from the column's sections
	 * above it and solved against resident neighbours.
	 */
	public static LayeredChunkGenerator.GeneratedFullCube slice(ServerLevel level, LevelChunk column, CubePos cube) {
		LayeredChunkGenerator generator = (LayeredChunkGenerator) level.getChunkSource().getGenerator();
		List<Integer> owners = generator.layerIndicesForCube(cube);
		LayeredChunkGenerator.GeneratedFullCube sliced = ColumnCubeSlicer.slice(level, column, cube,
				owners.isEmpty() ? -1 : owners.getFirst());
		// Dimensions without sky light carry no sky array, so the result's sky is null there.
		byte[] sky = level.dimensionType().hasSkyLight()
				? CubeGenerationLight.deriveSkyLight(cube, vertical -> columnSection(column, cube.y() + vertical))
						.orElseThrow(() -> new IllegalStateException("Sky band above " + cube + " lies outside its column"))
				: null;
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		// A neighbour that is not loaded, or a level with no cube repository, gives the solver a
		// null face.
		byte[] block = CubeGenerationLight.solveBlockLight(cube, sliced.section(), face -> repository == null ? null
				: repository.getIfLoaded(CubePos.of(cube.x() + face.getStepX(), cube.y() + face.getStepY(),
						cube.z() + face.getStepZ())).map(ResidentCube::blockLightSnapshot).orElse(null));
		return new LayeredChunkGenerator.GeneratedFullCube(cube, sliced.layerIndex(), sliced.section(),
				sliced.postProcessing(), sky, block, sliced.blockEntities(), sliced.blockTicks(),
				sliced.fluidTicks(), ChunkStatus.FULL);
	}

	/**
	 * Merges a band's column section into a resident cube over the band's local Ys
	 * ({@link CubeDecorationKernel#mergeDecoratedSection}: generated states land on air and on
	 * replaceable fluid). A windowed placeholder holds no band content and is rejected.
	 */
	static DecorationSliceImport importSlice(ResidentCube resident, LevelChunkSection slice,
			int minLocalY, int maxLocalY) {
		// A placeholder is rejected before the resident is locked, so no merge and no write
		// happen.
		if (CanonicalChunkSections.isWindowedPlaceholder(slice)) {
			return DecorationSliceImport.REJECTED;
		}
		// The snapshot, the merge and the write-back all happen under one lock on the resident.
		synchronized (resident) {
			LevelChunkSection merged = resident.sectionSnapshot();
			// When the merge changes nothing, the import is accepted but no state is written back.
			if (!CubeDecorationKernel.mergeDecoratedSection(merged, slice, minLocalY, maxLocalY)) {
				return DecorationSliceImport.accepted(false);
			}
			for (int y = minLocalY; y <= maxLocalY; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						BlockState state = merged.getBlockState(x, y, z);
						// Only states that differ are written back. Block states are shared
						// instances, so a reference comparison suffices.
						if (state != resident.getBlockState(x, y, z)) {
							resident.setBlockState(x, y, z, state);
						}
					}
				}
			}
			return DecorationSliceImport.accepted(true);
		}
	}

	private static LevelChunkSection columnSection(LevelChunk column, int sectionY) {
		// Section Ys outside the column give null rather than an index out of range.
		if (sectionY < column.getMinSectionY() || sectionY > column.getMaxSectionY()) {
			return null;
		}
		return column.getSection(column.getSectionIndexFromSectionY(sectionY));
	}
}
