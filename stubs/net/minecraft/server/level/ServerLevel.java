// Stand-in for Minecraft (ServerLevel): a level on the server with its players, chunk cache with the generator, and
// clock; the services features reach for are left to subclasses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.debug.LevelDebugSynchronizers;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/** A server-side level. */
public abstract class ServerLevel extends Level implements WorldGenLevel {
	private final MinecraftServer server;
	private final int minY;
	private final int height;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final ServerChunkCache chunkSource;
	private final GameRules gameRules = new GameRules();
	private final LevelDebugSynchronizers debugSynchronizers = new LevelDebugSynchronizers();
	private final StructureManager structureManager;
	private long gameTime;

	/** {@code minY} and {@code height}: the dimension type's vertical range. */
	protected ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension,
			final Holder<DimensionType> dimensionType, final PalettedContainerFactory containerFactory,
			final int minY, final int height, final ChunkGenerator generator, final RandomState randomState) {
		super(dimension, dimensionType, containerFactory);
		this.server = server;
		this.chunkSource = new ServerChunkCache(this, generator, randomState);
		this.structureManager = new StructureManager(this, server.getWorldData().worldGenOptions(), null);
		this.minY = minY;
		this.height = height;
	}

	public DimensionType dimensionType() {
		return this.dimensionTypeRegistration().value();
	}

	@Override
	public long getSeed() {
		return this.server.getWorldData().worldGenOptions().seed();
	}

	public StructureManager structureManager() {
		return this.structureManager;
	}

	public LevelData.RespawnData getRespawnData() {
		return this.getLevelData().getRespawnData();
	}

	public LevelDebugSynchronizers debugSynchronizers() {
		return this.debugSynchronizers;
	}

	@Override
	public ServerLevel getLevel() {
		return this;
	}

	/** Scheduled block ticks; the stand-in runs none, so it keeps none. */
	@Override
	public LevelTickAccess<Block> getBlockTicks() {
		return tick -> {
		};
	}

	/** Scheduled fluid ticks; the stand-in runs none, so it keeps none. */
	@Override
	public LevelTickAccess<Fluid> getFluidTicks() {
		return tick -> {
		};
	}

	/** No one hears sounds, sees level events or listens for game events here. */
	@Override
	public void playSound(final @Nullable Entity except, final BlockPos pos, final SoundEvent sound, final SoundSource source,
			final float volume, final float pitch) {
	}

	@Override
	public void levelEvent(final @Nullable Entity source, final int type, final BlockPos pos, final int data) {
	}

	@Override
	public void gameEvent(final Holder<GameEvent> gameEvent, final Vec3 position, final GameEvent.Context context) {
	}

	/** Due {@code tickDelay} ticks from now, after the ticks already scheduled for that time. */
	@Override
	public <T> ScheduledTick<T> createTick(final BlockPos pos, final T type, final int tickDelay, final TickPriority priority) {
		return new ScheduledTick<>(type, pos, this.getGameTime() + tickDelay, priority, this.nextSubTickCount());
	}

	@Override
	public <T> ScheduledTick<T> createTick(final BlockPos pos, final T type, final int tickDelay) {
		return new ScheduledTick<>(type, pos, this.getGameTime() + tickDelay, this.nextSubTickCount());
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return this.chunkSource.getLightEngine();
	}

	/** The nearest player within {@code maxDistance} (any distance when negative) that {@code predicate} accepts. */
	@Override
	public @Nullable Player getNearestPlayer(final double x, final double y, final double z, final double maxDistance,
			final @Nullable Predicate<Entity> predicate) {
		ServerPlayer nearest = null;
		double nearestDistance = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
		for (final ServerPlayer player : this.players) {
			final double dx = player.getX() - x;
			final double dy = player.getY() - y;
			final double dz = player.getZ() - z;
			final double distance = dx * dx + dy * dy + dz * dz;
			if (distance < nearestDistance && (predicate == null || predicate.test(player))) {
				nearest = player;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/** The stand-in level keeps no entities besides its players' list. */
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
	public MinecraftServer getServer() {
		return this.server;
	}

	@Override
	public List<ServerPlayer> players() {
		return this.players;
	}

	@Override
	public ServerChunkCache getChunkSource() {
		return this.chunkSource;
	}

	@Override
	public long getGameTime() {
		return this.gameTime;
	}

	@Override
	public RegistryAccess registryAccess() {
		return this.server.registryAccess();
	}

	public StructureTemplateManager getStructureManager() {
		return this.server.getStructureManager();
	}

	/** The generator's sea level. */
	@Override
	public int getSeaLevel() {
		return this.chunkSource.getGenerator().getSeaLevel();
	}

	public GameRules getGameRules() {
		return this.gameRules;
	}

	public PoiManager getPoiManager() {
		return this.chunkSource.chunkMap.mc3$getPoiManager();
	}

	/** No village here: the stand-in keeps no points of interest. */
	public boolean isVillage(final BlockPos pos) {
		return false;
	}

	/** Entities tick only in loaded columns; the stand-in loads none. */
	public boolean isPositionEntityTicking(final BlockPos pos) {
		return false;
	}

	public void onBlockEntityAdded(final BlockEntity blockEntity) {
	}

	/** One game tick: the clock advances, the chunk source loads and unloads columns, and block entities tick. */
	public void tick(final BooleanSupplier hasTimeLeft) {
		this.gameTime++;
		this.getChunkSource().tick(hasTimeLeft, true);
		this.tickBlockEntities();
	}

	@Override
	public int getMinY() {
		return this.minY;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	public abstract LevelData getLevelData();

	public abstract DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

	public abstract WorldBorder getWorldBorder();

	public abstract FeatureFlagSet enabledFeatures();

	public abstract EnvironmentAttributeReader environmentAttributes();
}
