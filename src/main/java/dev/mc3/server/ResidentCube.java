package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.storage.CubeTerrainProvenance;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;
import dev.mc3.server.storage.StoredTick;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * A loaded cube: its blocks, light, post-processing, block entities and scheduled ticks, with the
 * changes not yet written counted as dirt. Every member touching that state synchronizes on the
 * cube, and readers on other threads use the cube as their monitor as well.
 */
public final class ResidentCube {
	private final CubePos position;
	private final LevelChunkSection section;
	private final HolderLookup.Provider registries;
	private final boolean skylit;
	private final CubeBlockEntityRuntime runtime = new CubeBlockEntityRuntime(this);
	/** Block entities living in the level, by packed local position. */
	private final Map<Short, BlockEntity> blockEntities = new HashMap<>();
	/** Stored block entities not yet loaded; they are loaded when the cube meets its level. */
	private final Map<Short, StoredBlockEntity> pendingBlockEntities = new HashMap<>();
	private final short[] postProcessing;
	private byte @Nullable [] skyLight;
	private byte @Nullable [] blockLight;
	private List<StoredTick> blockTicks;
	private List<StoredTick> fluidTicks;
	private final ChunkStatus status;
	private CubeTerrainProvenance terrainProvenance;
	private final long inhabitedTime;
	private final long lastUpdate;
	/** Changes made so far, and how many of them the last completed write holds. */
	private long changeCount;
	private long savedChangeCount;
	private @Nullable LevelChunkSection scanSection;

	private ResidentCube(StoredCube stored, LevelChunkSection section, HolderLookup.Provider registries,
			boolean skylit) {
		this.position = stored.position();
		this.section = section;
		this.registries = Objects.requireNonNull(registries, "registries");
		this.skylit = skylit;
		for (StoredBlockEntity blockEntity : stored.blockEntities()) {
			this.pendingBlockEntities.put(blockEntity.localPosition(), blockEntity);
		}
		this.postProcessing = stored.postProcessing();
		this.skyLight = stored.skyLight();
		this.blockLight = stored.blockLight();
		this.blockTicks = stored.blockTicks();
		this.fluidTicks = stored.fluidTicks();
		this.status = stored.status();
		this.terrainProvenance = stored.terrainProvenance();
		this.inhabitedTime = stored.inhabitedTime();
		this.lastUpdate = stored.lastUpdate();
		// A snapshot that was never written starts dirty.
		this.changeCount = stored.dirty() ? 1 : 0;
	}

	/** Rebuilds a resident cube from its stored form; the section payload must decode cleanly. */
	static ResidentCube fromStored(StoredCube stored, PalettedContainerFactory containerFactory,
			HolderLookup.Provider registries, boolean skylit) throws IOException {
		return new ResidentCube(stored, stored.decodeSection(containerFactory), registries, skylit);
	}

	public CubePos position() {
		return position;
	}

	public synchronized BlockState getBlockState(int localX, int localY, int localZ) {
		return section.getBlockState(localX, localY, localZ);
	}

	public synchronized FluidState getFluidState(int localX, int localY, int localZ) {
		return section.getFluidState(localX, localY, localZ);
	}

	/** Sets a block state and returns the previous one; a change makes the terrain player-mutated. */
	public synchronized BlockState setBlockState(int localX, int localY, int localZ, BlockState state) {
		BlockState previous = section.setBlockState(localX, localY, localZ, Objects.requireNonNull(state, "state"), false);
		if (previous != state) {
			terrainProvenance = terrainProvenance.playerMutated();
			scanSection = null;
			changed();
		}
		return previous;
	}

	public synchronized boolean hasOnlyAir() {
		return section.hasOnlyAir();
	}

	public synchronized boolean isDirty() {
		return changeCount != savedChangeCount;
	}

	/** Whether the cube holds its block light, and its sky light where the level has a sky. */
	public synchronized boolean hasAuthoritativeLight() {
		return blockLight != null && (skyLight != null || !skylit);
	}

	/**
	 * The block entity at the position. Stored block entities are loaded first; with {@code create}
	 * a missing one is created from the block state, as vanilla's immediate creation does.
	 */
	@Nullable
	public synchronized BlockEntity getBlockEntity(int localX, int localY, int localZ, ServerLevel level,
			boolean create) {
		activate(level);
		short key = CubePos.packLocal(localX, localY, localZ);
		BlockEntity blockEntity = blockEntities.get(key);
		if (blockEntity != null && blockEntity.isRemoved()) {
			blockEntities.remove(key);
			runtime.remove(key);
			return null;
		}
		if (blockEntity == null && create) {
			BlockState state = section.getBlockState(localX, localY, localZ);
			if (state.getBlock() instanceof EntityBlock entityBlock) {
				BlockEntity created = entityBlock.newBlockEntity(CubeBlockEntities.blockPosition(position, key), state);
				if (created != null && setBlockEntity(localX, localY, localZ, created, level)) {
					blockEntity = created;
				}
			}
		}
		return blockEntity;
	}

	/**
	 * Places a block entity, binding it to the level; refused when the block state cannot hold it.
	 * A previous block entity at the position is removed.
	 */
	public synchronized boolean setBlockEntity(int localX, int localY, int localZ, BlockEntity blockEntity,
			ServerLevel level) {
		Objects.requireNonNull(blockEntity, "blockEntity");
		BlockState state = section.getBlockState(localX, localY, localZ);
		if (!state.hasBlockEntity() || !blockEntity.getType().isValid(state)) {
			return false;
		}
		if (blockEntity.getBlockState() != state) {
			blockEntity.setBlockState(state);
		}
		activate(level);
		short key = CubePos.packLocal(localX, localY, localZ);
		blockEntity.setLevel(level);
		blockEntity.clearRemoved();
		pendingBlockEntities.remove(key);
		BlockEntity previous = blockEntities.put(key, blockEntity);
		if (previous != null && previous != blockEntity) {
			previous.setRemoved();
		}
		runtime.add(key, blockEntity);
		changed();
		return true;
	}

	/** Removes the block entity at the position, loaded or still stored; true when one was there. */
	public synchronized boolean removeBlockEntity(int localX, int localY, int localZ) {
		short key = CubePos.packLocal(localX, localY, localZ);
		BlockEntity removed = blockEntities.remove(key);
		boolean removedStored = pendingBlockEntities.remove(key) != null;
		if (removed != null) {
			removed.setRemoved();
			runtime.remove(key);
		}
		if (removed == null && !removedStored) {
			return false;
		}
		changed();
		return true;
	}

	/** Records a change of the loaded block entity at the position; false when there is none. */
	public synchronized boolean markBlockEntityDirty(int localX, int localY, int localZ) {
		short key = CubePos.packLocal(localX, localY, localZ);
		if (!blockEntities.containsKey(key)) {
			return false;
		}
		runtime.refreshDebugRegistration(key);
		changed();
		return true;
	}

	/** Gives the loaded block entity at the position its new block state and rebinds its ticker. */
	public synchronized void updateBlockEntityState(int localX, int localY, int localZ, BlockState state) {
		short key = CubePos.packLocal(localX, localY, localZ);
		BlockEntity blockEntity = blockEntities.get(key);
		if (blockEntity == null) {
			return;
		}
		blockEntity.setBlockState(state);
		runtime.rebind(key, blockEntity);
		changed();
	}

	/** The block state a ticker runs with, or null once the block entity no longer lives at its position. */
	@Nullable
	synchronized BlockState blockEntityTickerState(short packedLocal, BlockEntity blockEntity) {
		if (blockEntities.get(packedLocal) != blockEntity) {
			return null;
		}
		return section.getBlockState(CubePos.localX(packedLocal), CubePos.localY(packedLocal),
				CubePos.localZ(packedLocal));
	}

	/** A read-only copy of the blocks, shared until the next change; callers must not modify it. */
	public synchronized LevelChunkSection lightScanSection() {
		if (scanSection == null) {
			scanSection = section.copy();
		}
		return scanSection;
	}

	/** A private copy of the blocks. */
	public synchronized LevelChunkSection sectionSnapshot() {
		return section.copy();
	}

	public synchronized byte @Nullable [] skyLightSnapshot() {
		return skyLight == null ? null : skyLight.clone();
	}

	public synchronized byte @Nullable [] blockLightSnapshot() {
		return blockLight == null ? null : blockLight.clone();
	}

	/** The cube's full stored form, loaded block entities saved with the level's registries. */
	public synchronized StoredCube snapshot() {
		List<StoredBlockEntity> stored = new ArrayList<>(pendingBlockEntities.values());
		blockEntities.forEach((key, blockEntity) -> {
			if (!blockEntity.isRemoved()) {
				stored.add(CubeBlockEntities.save(key, blockEntity, registries));
			}
		});
		stored.sort(Comparator.comparingInt(blockEntity -> Short.toUnsignedInt(blockEntity.localPosition())));
		return new StoredCube(position, StoredCube.encodeSection(section), postProcessing, skyLight, blockLight,
				stored, blockTicks, fluidTicks, status, terrainProvenance, isDirty(), inhabitedTime, lastUpdate);
	}

	/** Changes counted so far; a write of a snapshot taken now clears the dirt up to this count. */
	synchronized long changeCount() {
		return changeCount;
	}

	/** Records that a snapshot taken at {@code writtenChangeCount} reached the disk. */
	synchronized void markSaved(long writtenChangeCount) {
		savedChangeCount = Math.max(savedChangeCount, writtenChangeCount);
	}

	/** Loads the stored block entities and binds every block entity to the level, once. */
	synchronized void activate(ServerLevel level) {
		if (runtime.isActiveIn(level)) {
			return;
		}
		for (StoredBlockEntity stored : List.copyOf(pendingBlockEntities.values())) {
			short key = stored.localPosition();
			BlockState state = section.getBlockState(CubePos.localX(key), CubePos.localY(key), CubePos.localZ(key));
			BlockEntity loaded = CubeBlockEntities.load(position, stored, state, registries);
			if (loaded != null) {
				pendingBlockEntities.remove(key);
				blockEntities.put(key, loaded);
			}
		}
		runtime.activate(level, Map.copyOf(blockEntities));
	}

	/** Unbinds the block entities from their level. */
	synchronized void deactivate() {
		runtime.deactivate();
	}

	/** Hands the stored block ticks over to the caller, leaving none in the cube. */
	synchronized List<StoredTick> takeBlockTicks() {
		List<StoredTick> ticks = blockTicks;
		blockTicks = List.of();
		return ticks;
	}

	/** Hands the stored fluid ticks over to the caller, leaving none in the cube. */
	synchronized List<StoredTick> takeFluidTicks() {
		List<StoredTick> ticks = fluidTicks;
		fluidTicks = List.of();
		return ticks;
	}

	/** Replaces the light with the light engine's layers; a null layer keeps the cube's own. */
	synchronized void refreshLight(byte @Nullable [] engineSkyLight, byte @Nullable [] engineBlockLight) {
		boolean changed = false;
		if (engineSkyLight != null && !Arrays.equals(skyLight, engineSkyLight)) {
			skyLight = engineSkyLight.clone();
			changed = true;
		}
		if (engineBlockLight != null && !Arrays.equals(blockLight, engineBlockLight)) {
			blockLight = engineBlockLight.clone();
			changed = true;
		}
		if (changed) {
			changed();
		}
	}

	private void changed() {
		changeCount++;
	}
}
