// Stand-in for Minecraft (chunk): one column's sections over its level's height, with block reads and writes,
// block entities, post-processing marks and heightmaps.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import dev.mc3.mixin.server.ChunkAccessPendingBlockEntityAccessor;
import dev.mc3.server.HaloColumnScoping;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.SavedTick;

import org.jspecify.annotations.Nullable;

// as MC³'s ChunkAccessBandGenerationStateMixin and ChunkAccessPendingBlockEntityAccessor add at run time
public abstract class ChunkAccess implements LightChunk, BandGenerationStateAccess, HaloColumnScoping.Access,
		ChunkAccessPendingBlockEntityAccessor {
	protected final ChunkPos chunkPos;
	protected final LevelHeightAccessor levelHeightAccessor;
	protected final LevelChunkSection[] sections;
	protected final ShortList[] postProcessing;
	protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
	protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
	protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
	private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
	private @Nullable NoiseChunk noiseChunk;
	private volatile boolean unsaved;
	private volatile @Nullable BandGenerationState mc3$bandGenerationState;
	private volatile int mc3$haloScopeLatch = 0;

	/** Missing sections are filled with empty ones. */
	protected ChunkAccess(final ChunkPos chunkPos, final LevelHeightAccessor levelHeightAccessor,
			final PalettedContainerFactory containerFactory, final LevelChunkSection @Nullable [] sections) {
		this.chunkPos = chunkPos;
		this.levelHeightAccessor = levelHeightAccessor;
		this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
		if (sections != null) {
			if (sections.length != this.sections.length) {
				throw new IllegalStateException("Could not set level chunk sections, array length is " + sections.length
						+ " instead of " + this.sections.length);
			}
			System.arraycopy(sections, 0, this.sections, 0, sections.length);
		}
		for (int index = 0; index < this.sections.length; index++) {
			if (this.sections[index] == null) {
				this.sections[index] = new LevelChunkSection(containerFactory);
			}
		}
		this.postProcessing = new ShortList[this.sections.length];
	}

	@Override
	public Map<BlockPos, CompoundTag> mc3$pendingBlockEntities() {
		return this.pendingBlockEntities;
	}

	@Override
	public @Nullable BandGenerationState mc3$getBandGenerationState() {
		return this.mc3$bandGenerationState;
	}

	@Override
	public void mc3$setBandGenerationState(final @Nullable BandGenerationState state) {
		this.mc3$bandGenerationState = state;
	}

	@Override
	public int mc3$getHaloScopeLatch() {
		return this.mc3$haloScopeLatch;
	}

	@Override
	public void mc3$setHaloScopeLatch(final int latch) {
		this.mc3$haloScopeLatch = latch;
	}

	@Override
	public BlockState getBlockState(final BlockPos pos) {
		if (this.isOutsideBuildHeight(pos.getY())) {
			return Blocks.VOID_AIR.defaultBlockState();
		}
		return this.sections[this.getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	public FluidState getFluidState(final BlockPos pos) {
		if (this.isOutsideBuildHeight(pos.getY())) {
			return Fluids.EMPTY.defaultFluidState();
		}
		return this.sections[this.getSectionIndex(pos.getY())].getFluidState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	/** Sets a state and updates the heightmaps present; returns the previous state, null outside the height range. */
	public @Nullable BlockState setBlockState(final BlockPos pos, final BlockState state, final int flags) {
		if (this.isOutsideBuildHeight(pos.getY())) {
			return null;
		}
		// The flags are ignored here, and block entities, onPlace and the unsaved mark are left
		// alone. The game's level chunk acts on all of them.
		final int x = pos.getX() & 15;
		final int z = pos.getZ() & 15;
		final BlockState previous = this.sections[this.getSectionIndex(pos.getY())].setBlockState(x, pos.getY() & 15, z, state, false);
		for (final Heightmap heightmap : this.heightmaps.values()) {
			heightmap.update(x, pos.getY(), z, state);
		}
		return previous;
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
		return this.blockEntities.get(pos);
	}

	public void setBlockEntity(final BlockEntity blockEntity) {
		this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
	}

	/** Keeps block entity data to be loaded later, at the position its {@code x}, {@code y}, {@code z} name. */
	public void setBlockEntityNbt(final CompoundTag tag) {
		this.pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
	}

	public @Nullable CompoundTag getBlockEntityNbt(final BlockPos pos) {
		return this.pendingBlockEntities.get(pos);
	}

	public void removeBlockEntity(final BlockPos pos) {
		// The removed block entity is not marked removed here, unlike the game's level chunk,
		// which calls setRemoved on it.
		this.blockEntities.remove(pos);
		this.pendingBlockEntities.remove(pos);
	}

	/** Per section, the packed section-relative positions awaiting post-processing; null where none. */
	public ShortList[] getPostProcessing() {
		return this.postProcessing;
	}

	public void markPosForPostProcessing(final BlockPos pos) {
		final int index = this.getSectionIndex(pos.getY());
		if (this.postProcessing[index] == null) {
			this.postProcessing[index] = new ShortArrayList();
		}
		this.postProcessing[index].add(SectionPos.sectionRelativePos(pos));
	}

	public Heightmap getOrCreateHeightmapUnprimed(final Heightmap.Types type) {
		return this.heightmaps.computeIfAbsent(type, ignored -> new Heightmap(this, type));
	}

	/** The Y of the highest block of the column the heightmap counts, priming the heightmap on first use. */
	public int getHeight(final Heightmap.Types type, final int x, final int z) {
		if (!this.heightmaps.containsKey(type)) {
			Heightmap.primeHeightmaps(this, EnumSet.of(type));
		}
		return this.heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
	}

	/** Index of the highest section holding a non-air block, -1 when all are air. */
	public int getHighestFilledSectionIndex() {
		for (int index = this.sections.length - 1; index >= 0; index--) {
			if (!this.sections[index].hasOnlyAir()) {
				return index;
			}
		}
		return -1;
	}

	public abstract ChunkStatus getPersistedStatus();

	/** The chunk's scheduled ticks for saving; the stand-in's chunks schedule none. */
	public PackedTicks getTicksForSerialization(final long currentTick) {
		return new PackedTicks(List.of(), List.of());
	}

	/** Block and fluid ticks in their saved form. */
	public record PackedTicks(List<SavedTick<Block>> blocks, List<SavedTick<Fluid>> fluids) {
	}

	public void markUnsaved() {
		this.unsaved = true;
	}

	/** The chunk's noise chunk, made by {@code factory} the first time. */
	public NoiseChunk getOrCreateNoiseChunk(final Function<ChunkAccess, NoiseChunk> factory) {
		if (this.noiseChunk == null) {
			this.noiseChunk = factory.apply(this);
		}
		return this.noiseChunk;
	}

	public @Nullable StructureStart getStartForStructure(final Structure structure) {
		return this.structureStarts.get(structure);
	}

	public void setStartForStructure(final Structure structure, final StructureStart start) {
		this.structureStarts.put(structure, start);
	}

	public ChunkPos getPos() {
		return this.chunkPos;
	}

	public LevelChunkSection[] getSections() {
		return this.sections;
	}

	public LevelChunkSection getSection(final int index) {
		return this.sections[index];
	}

	@Override
	public int getMinY() {
		return this.levelHeightAccessor.getMinY();
	}

	@Override
	public int getHeight() {
		return this.levelHeightAccessor.getHeight();
	}
}
