// Stand-in for Minecraft (level chunk): a loaded chunk belonging to a level.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import dev.mc3.client.SparseClientSections;
import dev.mc3.lighting.DirectSkyExposureCache;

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

// as MC³'s LevelChunkSparseShellMixin and LevelChunkDirectSkyMixin add at run time
public class LevelChunk extends ChunkAccess implements SparseClientSections.Holder, DirectSkyExposureCache.Holder {
	private final Level level;
	private final ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources(this.levelHeightAccessor);
	private LevelChunkSection mc3$sharedEmptySection;
	private volatile DirectSkyExposureCache mc3$directSkyExposureCache;

	public LevelChunk(final Level level, final ChunkPos pos) {
		super(pos, level, level.palettedContainerFactory(), null);
		this.level = level;
	}

	@Override
	public LevelChunkSection mc3$getSharedEmptySection() {
		return this.mc3$sharedEmptySection;
	}

	@Override
	public void mc3$setSharedEmptySection(final LevelChunkSection section) {
		this.mc3$sharedEmptySection = section;
	}

	@Override
	public DirectSkyExposureCache mc3$directSkyExposureCache() {
		DirectSkyExposureCache cache = this.mc3$directSkyExposureCache;
		if (cache == null) {
			synchronized (this) {
				cache = this.mc3$directSkyExposureCache;
				if (cache == null) {
					cache = new DirectSkyExposureCache(this);
					this.mc3$directSkyExposureCache = cache;
				}
			}
		}
		return cache;
	}

	@Override
	public void mc3$rebindDirectSkySection(final LevelChunkSection section, final int sectionY) {
		DirectSkyExposureCache cache = this.mc3$directSkyExposureCache;
		if (cache != null) {
			cache.rebindSection(section, sectionY);
		}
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

	/**
	 * Reads the sections sent by the server, bottom up, while the buffer holds any; heightmaps and block entities are
	 * not kept by the stand-in.
	 */
	public void replaceWithPacketData(final FriendlyByteBuf buffer, final Map<Heightmap.Types, long[]> heightmaps,
			final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
		for (final LevelChunkSection section : this.sections) {
			// Running out of bytes stops the read and leaves the upper sections as they were,
			// unlike the game, which reads every section and fails on a short buffer.
			if (!buffer.isReadable()) {
				break;
			}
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
