package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposureCache;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Column sections whose content lives in the cube store. Such a slot holds a windowed placeholder: a
 * read-only section that shows the resident cube's blocks to vanilla readers (or only the biomes when
 * the cube is not resident) and that a column save writes without its blocks, under a marker naming
 * the windowed section Ys.
 */
public final class WindowedColumnSections {
	/** Int array of the windowed section Ys in a chunk tag. */
	public static final String WINDOWED_TAG = "mc3:windowed_sections";

	private WindowedColumnSections() {
	}

	/** Section Ys of the column's windowed placeholders, ascending. */
	public static int[] columnWindowedSectionYs(ChunkAccess chunk) {
		LevelChunkSection[] sections = chunk.getSections();
		IntArrayList ys = new IntArrayList();
		for (int index = 0; index < sections.length; index++) {
			if (sections[index] != null && CanonicalChunkSections.isWindowedPlaceholder(sections[index])) {
				ys.add(chunk.getSectionYFromSectionIndex(index));
			}
		}
		return ys.toIntArray();
	}

	public static void writeWindowedMarker(CompoundTag chunkTag, int[] windowedYs) {
		chunkTag.putIntArray(WINDOWED_TAG, windowedYs);
	}

	/** The windowed section Ys of a chunk tag, empty without the marker. */
	public static int[] readWindowedMarker(CompoundTag chunkTag) {
		return chunkTag.getIntArray(WINDOWED_TAG).orElse(new int[0]);
	}

	/** What the save consults to confirm that the cube store holds the windowed cubes. */
	@Nullable
	public static StubCoveredColumns.CoverageAuthority authorityFor(ServerLevel level) {
		return StubCoveredColumns.coverageAuthorityFor(level);
	}

	/**
	 * Drops the blocks of the windowed sections from a written chunk tag, keeping their biomes and
	 * light. With an authority, every windowed cube must be resident or persisted first; otherwise the
	 * chunk is re-marked unsaved and the save fails.
	 */
	public static void patchSerializedSections(PalettedContainerFactory containerFactory, ChunkPos pos,
			int[] windowedYs, CompoundTag chunkTag, @Nullable StubCoveredColumns.CoverageAuthority authority,
			Runnable unsavedReminder) {
		if (authority != null) {
			StubCoveredColumns.verifyCovered(pos, windowedYs, authority, unsavedReminder);
		}
		IntSet windowed = new IntOpenHashSet(windowedYs);
		ListTag sections = chunkTag.getListOrEmpty("sections");
		for (int index = 0; index < sections.size(); index++) {
			CompoundTag section = sections.getCompound(index).orElse(null);
			if (section != null && windowed.contains(sectionY(section))) {
				// parsing gives a section without block states an empty container.
				section.remove("block_states");
			}
		}
	}

	/** Removes the block entities stored in windowed sections: theirs live in the cube store. */
	public static void stripBlockEntitiesInWindowedSections(CompoundTag chunkTag, int[] windowedYs) {
		IntSet windowed = new IntOpenHashSet(windowedYs);
		ListTag blockEntities = chunkTag.getListOrEmpty("block_entities");
		ListTag kept = new ListTag();
		for (int index = 0; index < blockEntities.size(); index++) {
			CompoundTag blockEntity = blockEntities.getCompound(index).orElse(null);
			if (blockEntity != null && !windowed.contains(blockEntity.getIntOr("y", 0) >> 4)) {
				kept.add(blockEntity);
			}
		}
		if (kept.size() != blockEntities.size()) {
			chunkTag.put("block_entities", kept);
		}
	}

	/** Replaces the marked slots of a loaded column by windowed placeholders keeping their biomes. */
	public static void installMarkedPlaceholders(ProtoChunk chunk, int[] windowedYs,
			PalettedContainerFactory containerFactory) {
		LevelChunkSection[] sections = chunk.getSections();
		synchronized (chunk) {
			for (int y : windowedYs) {
				if (y < chunk.getMinSectionY() || y > chunk.getMaxSectionY()) {
					continue;
				}
				int index = chunk.getSectionIndexFromSectionY(y);
				LevelChunkSection placeholder = createSnapshotStubSection(containerFactory, sections[index]);
				CanonicalChunkSections.markWindowedPlaceholder(placeholder);
				sections[index] = placeholder;
			}
		}
	}

	/**
	 * Shows a resident cube's current blocks in its column slot as a windowed placeholder, so vanilla
	 * readers of the column (sky light sources) see them.
	 */
	public static void installForResident(ServerLevel level, CubePos cubePos, ResidentCube cube) {
		if (!Mc3Config.get().windowedColumnSections || !Cubic.isCubic(level)) {
			return;
		}
		LevelChunk chunk = level.getChunkSource().getChunkNow(cubePos.x(), cubePos.z());
		if (chunk == null || cubePos.y() < chunk.getMinSectionY() || cubePos.y() > chunk.getMaxSectionY()) {
			return;
		}
		install(chunk, chunk.getSectionIndexFromSectionY(cubePos.y()), windowedCopy(cube));
	}

	/**
	 * After a generation step, hands the column slots whose cubes the cube store already holds over to
	 * it: a resident cube's slot shows the cube, a persisted cube's slot keeps only its biomes.
	 */
	public static void sweepAfterStep(ServerLevel level, ChunkAccess chunk) {
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		if (repository == null || !CanonicalChunkSections.isTallLevel(chunk)) {
			return;
		}
		LevelChunkSection[] sections = chunk.getSections();
		ChunkPos pos = chunk.getPos();
		for (int index = 0; index < sections.length; index++) {
			LevelChunkSection section = sections[index];
			if (section == null || CanonicalChunkSections.skipsThreadingLock(section) || section.hasOnlyAir()) {
				continue;
			}
			CubePos cube = CubePos.of(pos.x(), chunk.getSectionYFromSectionIndex(index), pos.z());
			ResidentCube resident = repository.getIfLoaded(cube).orElse(null);
			if (resident != null) {
				install(chunk, index, windowedCopy(resident));
			} else if (repository.isPersistedOnDisk(cube)) {
				LevelChunkSection placeholder = createSnapshotStubSection(level.palettedContainerFactory(), section);
				CanonicalChunkSections.markWindowedPlaceholder(placeholder);
				install(chunk, index, placeholder);
			}
		}
	}

	/** A private copy of a windowed slot's content, rebuilt from the cube store. */
	public static LevelChunkSection rehydrateForSlice(ServerLevel level, CubePos cube) {
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		ResidentCube resident = repository == null ? null : repository.getIfLoaded(cube).orElse(null);
		if (resident == null && repository != null) {
			CompletableFuture<ResidentCube> loading = repository.inFlightCube(cube);
			if (loading != null && loading.isDone() && !loading.isCompletedExceptionally()) {
				resident = loading.join();
			}
		}
		if (resident == null) {
			throw new IllegalStateException("Windowed column section of " + cube
					+ " lives in the cube store, but the cube is neither resident nor loaded");
		}
		return resident.sectionSnapshot();
	}

	/** An air section with the biomes of {@code section}, for slots whose blocks are not saved. */
	public static LevelChunkSection createSnapshotStubSection(PalettedContainerFactory containerFactory,
			LevelChunkSection section) {
		Holder<Biome> uniform = CanonicalChunkSections.uniformBiome(section);
		PalettedContainer<Holder<Biome>> biomes;
		if (uniform != null) {
			biomes = CanonicalChunkSections.uniformBiomeContainer(containerFactory, uniform);
		} else {
			biomes = containerFactory.createForBiomes();
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					for (int z = 0; z < 4; z++) {
						biomes.getAndSetUnchecked(x, y, z, section.getNoiseBiome(x, y, z));
					}
				}
			}
		}
		return new LevelChunkSection(containerFactory.createForBlockStates(), biomes);
	}

	private static LevelChunkSection windowedCopy(ResidentCube cube) {
		LevelChunkSection copy = cube.sectionSnapshot();
		CanonicalChunkSections.markWindowedPlaceholder(copy);
		return copy;
	}

	private static void install(ChunkAccess chunk, int index, LevelChunkSection placeholder) {
		synchronized (chunk) {
			chunk.getSections()[index] = placeholder;
		}
		if (chunk instanceof LevelChunk levelChunk) {
			DirectSkyExposureCache.rebindIfPresent(levelChunk, placeholder, chunk.getSectionYFromSectionIndex(index));
		}
	}

	private static int sectionY(CompoundTag section) {
		return section.getIntOr(ExactSectionYs.EXACT_Y_TAG, section.getByteOr("Y", (byte) 0));
	}
}
