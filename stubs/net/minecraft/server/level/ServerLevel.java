// Stand-in for Minecraft (ServerLevel): a level on the server with its players, chunk cache and clock; the services
// features reach for are left to subclasses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

/** A server-side level. */
public abstract class ServerLevel extends Level {
	private final MinecraftServer server;
	private final int minY;
	private final int height;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final ServerChunkCache chunkSource = new ServerChunkCache();
	private long gameTime;

	/** {@code minY} and {@code height}: the dimension type's vertical range. */
	protected ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension,
			final Holder<DimensionType> dimensionType, final PalettedContainerFactory containerFactory,
			final int minY, final int height) {
		super(dimension, dimensionType, containerFactory);
		this.server = server;
		this.minY = minY;
		this.height = height;
	}

	public DimensionType dimensionType() {
		return this.dimensionTypeRegistration().value();
	}

	public MinecraftServer getServer() {
		return this.server;
	}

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

	/** One game tick: the clock advances. */
	public void tick(final BooleanSupplier hasTimeLeft) {
		this.gameTime++;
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
