// Stand-in for Minecraft (ProtoChunk): a chunk being generated, with its generation status.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

import org.jspecify.annotations.Nullable;

/** A generating chunk; upgrade data, ticks and blending data are not kept by the stand-in. */
public class ProtoChunk extends ChunkAccess {
	private volatile ChunkStatus status = ChunkStatus.EMPTY;

	public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
			PalettedContainerFactory containerFactory, @Nullable BlendingData blendingData) {
		this(pos, upgradeData, null, new ProtoChunkTicks<>(), new ProtoChunkTicks<>(), heightAccessor, containerFactory, blendingData);
	}

	public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection @Nullable [] sections, ProtoChunkTicks<Block> blockTicks,
			ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor heightAccessor, PalettedContainerFactory containerFactory,
			@Nullable BlendingData blendingData) {
		// The real constructor passes upgradeData and blendingData to its superclass and keeps
		// both tick containers, whereas this stub forwards only position, height accessor,
		// container factory and sections to ChunkAccess.
		super(pos, heightAccessor, containerFactory, sections);
	}

	@Override
	public ChunkStatus getPersistedStatus() {
		return this.status;
	}

	public void setPersistedStatus(ChunkStatus status) {
		this.status = status;
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return this.blockEntities;
	}

	public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
		return this.pendingBlockEntities;
	}
}
