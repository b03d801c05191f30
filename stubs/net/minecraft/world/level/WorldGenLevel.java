// Stand-in for Minecraft (WorldGenLevel): the level view features and structures generate through.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/** Reads and writes of world generation, with the level services features reach for. */
public interface WorldGenLevel extends LevelReader {
	long getSeed();

	RandomSource getRandom();

	/** Whether generation may write at {@code pos}. */
	default boolean ensureCanWrite(BlockPos pos) {
		return true;
	}

	/** Names the feature being placed, for crash reports. */
	default void setCurrentlyGenerating(@Nullable Supplier<String> currentlyGenerating) {
	}

	ServerLevel getLevel();

	DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

	LevelData getLevelData();

	@Nullable MinecraftServer getServer();

	ChunkSource getChunkSource();

	<T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay, TickPriority priority);

	<T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay);

	LevelTickAccess<Block> getBlockTicks();

	LevelTickAccess<Fluid> getFluidTicks();

	long nextSubTickCount();

	int getSkyDarken();

	LevelLightEngine getLightEngine();

	void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

	void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd);

	void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data);

	void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context);

	WorldBorder getWorldBorder();

	RegistryAccess registryAccess();

	FeatureFlagSet enabledFeatures();

	DimensionType dimensionType();

	EnvironmentAttributeReader environmentAttributes();

	@Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate);

	<T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector);

	List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector);

	List<? extends Player> players();

	boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit);

	default boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
		return this.setBlock(pos, state, flags, 512);
	}

	boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit);

	boolean removeBlock(BlockPos pos, boolean movedByPiston);

	boolean addFreshEntity(Entity entity);
}
