// Stand-in for Minecraft (level chunk): a loaded chunk belonging to a level.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.jspecify.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
	private final Level level;
	private final ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources(this.levelHeightAccessor);

	public LevelChunk(final Level level, final ChunkPos pos) {
		super(pos, level, level.palettedContainerFactory(), null);
		this.level = level;
	}

	@Override
	public ChunkStatus getPersistedStatus() {
		return ChunkStatus.FULL;
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return this.blockEntities;
	}

	public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
		return this.pendingBlockEntities;
	}

	public ChunkSkyLightSources getSkyLightSources() {
		return this.skyLightSources;
	}

	/** Reads the sections sent by the server, bottom up; heightmaps and block entities are not kept by the stand-in. */
	public void replaceWithPacketData(final FriendlyByteBuf buffer, final Map<Heightmap.Types, long[]> heightmaps,
			final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
		for (final LevelChunkSection section : this.sections) {
			section.read(buffer);
		}
	}

	public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
		return Collections.unmodifiableSet(this.heightmaps.entrySet());
	}

	/** The block entity at the position; the stand-in creates none on demand. */
	public @Nullable BlockEntity getBlockEntity(final BlockPos pos, final EntityCreationType creationType) {
		return this.blockEntities.get(pos);
	}

	/** When a missing block entity is created. */
	public enum EntityCreationType {
		IMMEDIATE,
		QUEUED,
		CHECK
	}

	public Level getLevel() {
		return this.level;
	}
}
