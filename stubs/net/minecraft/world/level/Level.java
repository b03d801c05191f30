// Stand-in for Minecraft (level): a dimension with its type, chunk source and clock; block reads and writes go to its loaded chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor {
	public static final ResourceKey<Level> OVERWORLD =
			ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

	private final ResourceKey<Level> dimension;
	private final Holder<DimensionType> dimensionTypeRegistration;
	private final PalettedContainerFactory palettedContainerFactory;

	protected Level(final ResourceKey<Level> dimension, final Holder<DimensionType> dimensionTypeRegistration,
			final PalettedContainerFactory palettedContainerFactory) {
		this.dimension = dimension;
		this.dimensionTypeRegistration = dimensionTypeRegistration;
		this.palettedContainerFactory = palettedContainerFactory;
	}

	public ResourceKey<Level> dimension() {
		return this.dimension;
	}

	public Holder<DimensionType> dimensionTypeRegistration() {
		return this.dimensionTypeRegistration;
	}

	public DimensionType dimensionType() {
		return this.dimensionTypeRegistration.value();
	}

	public PalettedContainerFactory palettedContainerFactory() {
		return this.palettedContainerFactory;
	}

	public abstract ChunkSource getChunkSource();

	public abstract long getGameTime();

	private final RandomSource random = RandomSource.create();
	private final List<TickingBlockEntity> pendingBlockEntityTickers = new ArrayList<>();
	private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
	private int randValue = this.random.nextInt(Integer.MAX_VALUE);
	private long subTickCount;
	private float rainLevel;
	private float thunderLevel;

	/** The level's registries: those of its server or connection, so server and client levels override. */
	@Override
	public RegistryAccess registryAccess() {
		throw new IllegalStateException("Level " + this.dimension.identifier() + " has no registries");
	}

	/** False; client levels override. */
	public boolean isClientSide() {
		return false;
	}

	public boolean isDebug() {
		return false;
	}

	public RandomSource getRandom() {
		return this.random;
	}

	/** The default sea level; levels with a generator override. */
	public int getSeaLevel() {
		return 63;
	}

	/** The loaded chunk of these chunk coordinates; the stand-in never loads one. */
	public @Nullable LevelChunk getChunk(int chunkX, int chunkZ) {
		return this.getChunkSource().getChunkNow(chunkX, chunkZ);
	}

	@Override
	public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {
		return this.getChunk(chunkX, chunkZ);
	}

	@Override
	public boolean hasChunk(int chunkX, int chunkZ) {
		return this.getChunk(chunkX, chunkZ) != null;
	}

	/** Whether every chunk over these block columns is loaded. */
	public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
		for (int chunkX = SectionPos.blockToSectionCoord(minX); chunkX <= SectionPos.blockToSectionCoord(maxX); chunkX++) {
			for (int chunkZ = SectionPos.blockToSectionCoord(minZ); chunkZ <= SectionPos.blockToSectionCoord(maxZ); chunkZ++) {
				if (!this.hasChunk(chunkX, chunkZ)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean shouldTickBlocksAt(BlockPos pos) {
		return this.hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	/** From the loaded chunk's heightmap; the bottom of the level where no chunk is loaded. */
	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		LevelChunk chunk = this.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
		return chunk == null ? this.getMinY() : chunk.getHeight(type, x, z) + 1;
	}

	/** The state in a loaded chunk; void air outside the height or the loaded chunks. */
	@Override
	public BlockState getBlockState(BlockPos pos) {
		LevelChunk chunk = this.isOutsideBuildHeight(pos.getY()) ? null
				: this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
		return chunk == null ? Blocks.VOID_AIR.defaultBlockState() : chunk.getBlockState(pos);
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		LevelChunk chunk = this.isOutsideBuildHeight(pos.getY()) ? null
				: this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
		return chunk == null ? null : chunk.getBlockEntity(pos);
	}

	public Holder<Biome> getBiome(BlockPos pos) {
		return this.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
	}

	/** The biome of the loaded chunk's section at this quart position. */
	@Override
	public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
		LevelChunk chunk = this.getChunk(SectionPos.blockToSectionCoord(QuartPos.toBlock(quartX)), SectionPos.blockToSectionCoord(QuartPos.toBlock(quartZ)));
		if (chunk == null) {
			throw new IllegalStateException("No loaded chunk at quart " + quartX + ", " + quartZ);
		}
		int y = Math.clamp(QuartPos.toBlock(quartY), this.getMinY(), this.getMaxY());
		return chunk.getSection(this.getSectionIndex(y)).getNoiseBiome(quartX & 3, QuartPos.fromBlock(y) & 3, quartZ & 3);
	}

	/** Writes into the loaded chunk; false when none is loaded there or nothing changed. */
	public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
		LevelChunk chunk = this.isOutsideBuildHeight(pos.getY()) ? null
				: this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
		return chunk != null && chunk.setBlockState(pos, state, flags) != null;
	}

	public boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit) {
		return this.setBlock(pos, state, flags);
	}

	/** Replaces the block by air (no stand-in block is waterlogged). */
	public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
		return this.setBlock(pos, Blocks.AIR.defaultBlockState(),
				Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
	}

	/** Removes a non-air block; the stand-in drops nothing. */
	public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
		return !this.getBlockState(pos).isAir() && this.removeBlock(pos, false);
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return this.setBlock(pos, state, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
	}

	/** Neighbour and render updates: none in the stand-in. */
	public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
	}

	public void updateNeighborsAt(BlockPos pos, Block block) {
	}

	public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
	}

	/** Scheduled ticks: not run by the stand-in. */
	public void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
	}

	public void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
	}

	/** Sky darkening by time of day; the stand-in has no day cycle. */
	public int getSkyDarken() {
		return 0;
	}

	public long nextSubTickCount() {
		return this.subTickCount++;
	}

	/** Particles show only on clients. */
	public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
	}

	public void addBlockEntityTicker(TickingBlockEntity ticker) {
		this.pendingBlockEntityTickers.add(ticker);
	}

	/** Ticks the block entities, the newly added ones joining first; removed ones are dropped. */
	protected void tickBlockEntities() {
		this.blockEntityTickers.addAll(this.pendingBlockEntityTickers);
		this.pendingBlockEntityTickers.clear();
		this.blockEntityTickers.removeIf(ticker -> {
			if (ticker.isRemoved()) {
				return true;
			}
			ticker.tick();
			return false;
		});
	}

	/** Entities are not kept by the stand-in level. */
	public boolean addFreshEntity(Entity entity) {
		return false;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> selector) {
		return List.of();
	}

	/** A random block in the 16x16x16 box from the given corner, from the level's LCG. */
	public BlockPos getBlockRandomPos(int x, int y, int z, int yMask) {
		this.randValue = this.randValue * 3 + 1013904223;
		int value = this.randValue >> 2;
		return new BlockPos(x + (value & 15), y + (value >> 16 & yMask), z + (value >> 8 & 15));
	}

	public boolean isRaining() {
		return this.rainLevel > 0.2F;
	}

	public boolean isThundering() {
		return this.thunderLevel > 0.9F;
	}

	public boolean isRainingAt(BlockPos pos) {
		return this.isRaining();
	}
}
