// Stand-in for Minecraft (chunk map): the server's chunk holders and the players watching columns.
package net.minecraft.server.level;

import java.util.List;

import dev.mc3.mixin.server.ChunkMapPoiManagerAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

// as MC³'s ChunkMapPoiManagerAccessor adds at run time
public class ChunkMap implements ChunkHolder.PlayerProvider, ChunkMapPoiManagerAccessor {
	private final ServerLevel level;
	private final PoiManager poiManager = new PoiManager();

	public ChunkMap(final ServerLevel level) {
		this.level = level;
	}

	@Override
	public PoiManager mc3$getPoiManager() {
		return this.poiManager;
	}

	/** The stand-in keeps no column holders: cubic levels keep their blocks in cubes. */
	public @Nullable ChunkHolder getUpdatingChunkIfPresent(final long packedColumn) {
		return null;
	}

	/**
	 * The level's players whose view (the server's view distance around their column) holds {@code pos}; with
	 * {@code onlyOnWatchDistanceEdge}, only those for whom it is on the view's edge.
	 */
	@Override
	public List<ServerPlayer> getPlayers(final ChunkPos pos, final boolean onlyOnWatchDistanceEdge) {
		final int viewDistance = this.level.getServer().getPlayerList().getViewDistance();
		return this.level.players().stream().filter(player -> {
			final BlockPos at = player.blockPosition();
			final int distance = Math.max(Math.abs((at.getX() >> 4) - pos.x()), Math.abs((at.getZ() >> 4) - pos.z()));
			return onlyOnWatchDistanceEdge ? distance == viewDistance : distance <= viewDistance;
		}).toList();
	}
}
