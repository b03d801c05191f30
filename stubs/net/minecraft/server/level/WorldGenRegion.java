// Stand-in for Minecraft (WorldGenRegion): the chunks around a generating chunk; its level members come from WorldGenLevel.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/** The region a chunk step generates in: the generating chunk itself, the rest of its level through the level. */
public class WorldGenRegion implements WorldGenLevel {
	private final ServerLevel level;
	private final ChunkAccess center;

	public WorldGenRegion(final ServerLevel level, final ChunkAccess center) {
		this.level = level;
		this.center = center;
	}

	private boolean isCenter(final int chunkX, final int chunkZ) {
		return chunkX == this.center.getPos().x() && chunkZ == this.center.getPos().z();
	}

	private boolean isCenter(final BlockPos pos) {
		return this.isCenter(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	@Override
	public @Nullable ChunkAccess getChunk(final int chunkX, final int chunkZ, final ChunkStatus status, final boolean loadOrGenerate) {
		// Chunks other than the centre come from the level here, while Minecraft serves only the
		// region's own chunks and, for one outside it, returns null or crashes.
		return this.isCenter(chunkX, chunkZ) ? this.center : this.level.getChunk(chunkX, chunkZ, status, loadOrGenerate);
	}

	@Override
	public boolean hasChunk(final int chunkX, final int chunkZ) {
		return this.isCenter(chunkX, chunkZ) || this.level.hasChunk(chunkX, chunkZ);
	}

	@Override
	public BlockState getBlockState(final BlockPos pos) {
		return this.isCenter(pos) ? this.center.getBlockState(pos) : this.level.getBlockState(pos);
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
		return this.isCenter(pos) ? this.center.getBlockEntity(pos) : this.level.getBlockEntity(pos);
	}

	@Override
	public boolean setBlock(final BlockPos pos, final BlockState state, final @Block.UpdateFlags int flags, final int updateLimit) {
		// This gives false when the centre already had this state, where Minecraft gives true.
		// Writes off the centre go to the level, where Minecraft refuses any outside the region's
		// write area.
		return this.isCenter(pos) ? this.center.setBlockState(pos, state, flags) != null
				: this.level.setBlock(pos, state, flags, updateLimit);
	}

	@Override
	public int getHeight(final Heightmap.Types type, final int x, final int z) {
		return this.isCenter(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
				? this.center.getHeight(type, x, z) + 1 : this.level.getHeight(type, x, z);
	}

	@Override
	public Holder<Biome> getUncachedNoiseBiome(final int quartX, final int quartY, final int quartZ) {
		return this.level.getUncachedNoiseBiome(quartX, quartY, quartZ);
	}

	@Override
	public int getMinY() {
		return this.level.getMinY();
	}

	@Override
	public int getHeight() {
		return this.level.getHeight();
	}

	@Override
	public long getSeed() {
		return this.level.getSeed();
	}

	@Override
	public RandomSource getRandom() {
		// This returns the level's random, while Minecraft gives each region its own random,
		// seeded from the world seed and the centre chunk's position.
		return this.level.getRandom();
	}

	@Override
	public ServerLevel getLevel() {
		return this.level;
	}

	@Override
	public DifficultyInstance getCurrentDifficultyAt(final BlockPos pos) {
		return this.level.getCurrentDifficultyAt(pos);
	}

	@Override
	public LevelData getLevelData() {
		return this.level.getLevelData();
	}

	@Override
	public @Nullable MinecraftServer getServer() {
		return this.level.getServer();
	}

	@Override
	public ChunkSource getChunkSource() {
		return this.level.getChunkSource();
	}

	@Override
	public <T> ScheduledTick<T> createTick(final BlockPos pos, final T type, final int tickDelay, final TickPriority priority) {
		return this.level.createTick(pos, type, tickDelay, priority);
	}

	@Override
	public <T> ScheduledTick<T> createTick(final BlockPos pos, final T type, final int tickDelay) {
		return this.level.createTick(pos, type, tickDelay);
	}

	@Override
	public LevelTickAccess<Block> getBlockTicks() {
		return this.level.getBlockTicks();
	}

	@Override
	public LevelTickAccess<Fluid> getFluidTicks() {
		return this.level.getFluidTicks();
	}

	@Override
	public long nextSubTickCount() {
		return this.level.nextSubTickCount();
	}

	@Override
	public int getSkyDarken() {
		return this.level.getSkyDarken();
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return this.level.getLightEngine();
	}

	@Override
	public void playSound(final @Nullable Entity except, final BlockPos pos, final SoundEvent sound, final SoundSource source,
			final float volume, final float pitch) {
	}

	@Override
	public void addParticle(final ParticleOptions particle, final double x, final double y, final double z, final double xd,
			final double yd, final double zd) {
	}

	@Override
	public void levelEvent(final @Nullable Entity source, final int type, final BlockPos pos, final int data) {
	}

	@Override
	public void gameEvent(final Holder<GameEvent> gameEvent, final Vec3 position, final GameEvent.Context context) {
	}

	@Override
	public WorldBorder getWorldBorder() {
		return this.level.getWorldBorder();
	}

	@Override
	public RegistryAccess registryAccess() {
		return this.level.registryAccess();
	}

	@Override
	public FeatureFlagSet enabledFeatures() {
		return this.level.enabledFeatures();
	}

	@Override
	public DimensionType dimensionType() {
		return this.level.dimensionType();
	}

	@Override
	public EnvironmentAttributeReader environmentAttributes() {
		return this.level.environmentAttributes();
	}

	@Override
	public <T extends Entity> List<T> getEntities(final EntityTypeTest<Entity, T> type, final AABB box,
			final Predicate<? super T> selector) {
		return List.of();
	}

	@Override
	public List<Entity> getEntities(final @Nullable Entity except, final AABB box, final @Nullable Predicate<? super Entity> selector) {
		return List.of();
	}

	@Override
	public List<? extends Player> players() {
		return List.of();
	}

	@Override
	public @Nullable Player getNearestPlayer(final double x, final double y, final double z, final double maxDistance,
			final @Nullable Predicate<Entity> predicate) {
		return null;
	}

	@Override
	public boolean destroyBlock(final BlockPos pos, final boolean dropResources, final @Nullable Entity breaker, final int updateLimit) {
		// This sets air even on air, drops nothing and updates clients only, while Minecraft
		// returns false on air, drops resources when asked and updates neighbours too.
		return this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS, updateLimit);
	}

	@Override
	public boolean removeBlock(final BlockPos pos, final boolean movedByPiston) {
		return this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
	}

	@Override
	public boolean addFreshEntity(final Entity entity) {
		// The entity is dropped here, while Minecraft adds it to its chunk and returns true.
		return false;
	}
}
