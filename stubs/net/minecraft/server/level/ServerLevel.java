// Stand-in for Minecraft (server level): a dimension on the server with its players, chunk cache and clock.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final int minY;
	private final int height;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final ServerChunkCache chunkSource = new ServerChunkCache();
	private long gameTime;

	/** {@code minY} and {@code height}: the dimension type's vertical range. */
	public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension,
			final Holder<DimensionType> dimensionType, final PalettedContainerFactory palettedContainerFactory,
			final int minY, final int height) {
		super(dimension, dimensionType, palettedContainerFactory);
		this.server = server;
		this.minY = minY;
		this.height = height;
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
}
