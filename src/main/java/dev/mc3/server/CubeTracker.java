package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.mixin.server.ChunkAccessPendingBlockEntityAccessor;
import dev.mc3.net.Mc3Networking;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.ticks.SavedTick;

/**
 * Keeps each player's cubic view on cubic levels: the cubes around the player's cube within the
 * horizontal view distance and {@link Cubic#verticalViewDistance}. Cubes entering the view are
 * retained in the level's repository and queued on the player's {@link CubeSender}; cubes leaving
 * it are released and forgotten. Also slices column data for {@link ColumnCubeSlicer}.
 */
public final class CubeTracker {
	private CubeTracker() {
	}

	/** The cube sender of the player's connection. */
	public static CubeSender sender(ServerPlayer player) {
		// This cast holds only while the connection's chunk sender implements
		// PlayerChunkSenderAccess.
		return ((PlayerChunkSenderAccess) player.connection.chunkSender).mc3$getCubeSender();
	}

	/** Centres the player's view on its cube in {@code level}, streaming the cubes it gains and forgetting those it loses. */
	public static void updateCubeTracking(ServerPlayer player, ServerLevel level, int viewDistance) {
		CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
		CubeSender sender = sender(player);
		CubePos center = CubeSender.playerCube(player);
		CubeTrackingView next = CubeTrackingView.of(center, viewDistance, Cubic.verticalViewDistance(viewDistance));
		CubeTrackingView previous = tracked.mc3$getCubeTrackingView();
		ResourceKey<Level> previousDimension = tracked.mc3$getLastCubeDimension();
		if (previous == null || !level.dimension().equals(previousDimension)) {
			// A new player or a new level: the view held elsewhere is let go and the client starts over.
			if (previous != null && previousDimension != null) {
				// getLevel gives null when the previous level is no longer loaded; release then
				// does nothing.
				release(level.getServer().getLevel(previousDimension), previous);
			}
			sender.clear();
			// Starting from EMPTY makes every cube of the new view count as entered.
			previous = CubeTrackingView.EMPTY;
		}
		// The centre and dimension are stored even when the view is unchanged, so healCubeView
		// compares against the latest cube.
		tracked.mc3$setLastCubeCenter(center);
		tracked.mc3$setLastCubeDimension(level.dimension());
		if (previous.equals(next)) {
			return;
		}
		tracked.mc3$setCubeTrackingView(next);

		long started = Mc3Profiling.begin();
		LevelCubeRepository repository = LevelCubeRepository.get(level);
		CubeTrackingView voxyView = Mc3Networking.supportsVoxyIngest(player)
				? CubeTrackingView.of(center, Math.max(Mc3Config.get().voxyViewDistance, viewDistance))
				: CubeTrackingView.EMPTY;
		List<CubePos> entered = new ArrayList<>();
		List<CubePos> left = new ArrayList<>();
		// Left cubes are released and forgotten before entered cubes are retained and queued.
		CubeTrackingView.difference(previous, next, entered::add, left::add);
		for (CubePos cube : left) {
			repository.release(cube);
			// The flag tells the sender whether the cube still lies in the far view; without Voxy
			// ingest the far view is EMPTY, so it is always false.
			sender.forget(cube, voxyView.contains(cube));
		}
		sender.retainVoxyFar(voxyView);
		// Nearest first, so the sender's queue starts with the cubes closest to the player.
		entered.sort(Comparator.comparingLong(cube -> cube.distSqr(center)));
		for (CubePos cube : entered) {
			repository.retain(cube);
			sender.enqueue(cube);
		}
		Mc3Profiling.record(Mc3Profiling.Metric.SERVER_VIEW_DIFF, started, entered.size() + left.size(), center);

		if (Mc3Config.get().usesDeferredBands()) {
			LayerGenerationManager.get(level).updatePlayer(player.getUUID(), center, next);
		}
	}

	/**
	 * Re-centres the view when the player's cube changed since the last update: vertical moves and
	 * moves within a column do not reach the chunk map's tracking update.
	 */
	public static void healCubeView(ServerPlayer player, ServerLevel level) {
		CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
		CubeTrackingView view = tracked.mc3$getCubeTrackingView();
		boolean sameLevel = level.dimension().equals(tracked.mc3$getLastCubeDimension());
		// A view with a negative horizontal radius does not count as active, and the distance is
		// then taken afresh from the player's request.
		boolean active = view != null && view.horizontalRadius() >= 0;
		if (active && sameLevel && CubeSender.playerCube(player).equals(tracked.mc3$getLastCubeCenter())) {
			return;
		}
		// Example: a requested 32 with a server distance of 12 gives 12, and a requested 1 gives
		// 2.
		int viewDistance = active && sameLevel ? view.horizontalRadius() : Mth.clamp(player.requestedViewDistance(), 2,
				level.getServer().getPlayerList().getViewDistance());
		updateCubeTracking(player, level, viewDistance);
	}

	/**
	 * Ends the player's tracking of {@code level} (disconnect, respawn, level change): its cubes are
	 * released and, unless the player list already holds a respawned player of its id, its sender is
	 * cleared; a player respawned in this level has the client forget the old cubes outside its view.
	 * Does nothing when the tracking already moved to another level.
	 */
	public static void clearCubeTracking(ServerPlayer player, ServerLevel level) {
		CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
		CubeTrackingView view = tracked.mc3$getCubeTrackingView();
		if (view == null || !level.dimension().equals(tracked.mc3$getLastCubeDimension())) {
			return;
		}
		release(level, view);
		tracked.mc3$setCubeTrackingView(CubeTrackingView.EMPTY);
		// The lookup goes by id, so a respawned player is a different object from the one passed
		// in.
		ServerPlayer respawned = level.getServer().getPlayerList().getPlayer(player.getUUID());
		CubeTrackingView next = respawned == null ? null : currentView(respawned, level);
		// On disconnect, or when the same player object moved, the client starts over.
		if (respawned == null || respawned == player) {
			sender(player).clear();
		} else if (next != null) {
			// Only old cubes outside the respawned player's view are forgotten. If that player
			// tracks another level, next is null and nothing is forgotten here.
			view.forEach(cube -> {
				if (!next.contains(cube)) {
					sender(player).forgetOnClient(cube);
				}
			});
		}
	}

	/** Drops the tracking of the players still in an unloading level; its repository is already gone. */
	public static void onLevelUnload(ServerLevel level) {
		for (ServerPlayer player : level.players()) {
			CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
			// Players whose tracking already moved to another level keep it.
			if (level.dimension().equals(tracked.mc3$getLastCubeDimension())) {
				tracked.mc3$setCubeTrackingView(CubeTrackingView.EMPTY);
				sender(player).clear();
			}
		}
	}

	/** Sends again the reported cubes that the player's view holds. */
	public static void resendCubesMissingOnClient(ServerPlayer player, List<CubePos> cubes) {
		// A report is matched against the view of the player's current level; cubes outside that
		// view are ignored.
		CubeTrackingView view = currentView(player, player.level());
		if (view == null) {
			return;
		}
		CubeSender sender = sender(player);
		for (CubePos cube : cubes) {
			if (view.contains(cube)) {
				sender.refresh(cube);
			}
		}
		if (Mc3Config.get().debugCubeTraffic) {
			Mc3.LOGGER.info("MC³ C2S cube_resync_request from {}: {} cubes", player.getGameProfile().name(), cubes.size());
		}
	}

	/**
	 * A column became ready to send: its block and light changes reach players only from now on, so
	 * the cubes of it already sent to the players viewing it are sent again.
	 */
	public static void onChunkReadyToSend(ServerLevel level, Set<ServerPlayer> players, ChunkPos pos) {
		for (ServerPlayer player : players) {
			CubeTrackingView view = currentView(player, level);
			if (view == null) {
				continue;
			}
			CubeSender sender = sender(player);
			int centerY = view.center().y();
			// Example: centre y 3 with vertical radius 4 scans cube Ys -1 to 7, clipped to the
			// cube coordinate bounds; contains still filters each one.
			int minY = Math.max(CubePos.MIN_CUBE_COORDINATE, centerY - view.verticalRadius());
			int maxY = Math.min(CubePos.MAX_CUBE_COORDINATE, centerY + view.verticalRadius());
			for (int y = minY; y <= maxY; y++) {
				if (view.contains(pos.x(), y, pos.z())) {
					sender.refresh(CubePos.of(pos.x(), y, pos.z()));
				}
			}
		}
	}

	/** Whether block, light and block-entity changes of the cube go to the player: it was sent and is in view. */
	public static boolean isReadyForIncrementalUpdates(ServerPlayer player, ServerLevel level, CubePos cube) {
		CubeTrackingView view = currentView(player, level);
		return view != null && view.contains(cube) && sender(player).hasSent(cube);
	}

	/** The column's block entities (live, else pending tags) in the cube's local Y range. */
	public static List<StoredBlockEntity> compatibilityBlockEntities(
			ServerLevel level, LevelChunk chunk, CubePos cube, int minLocalY, int maxLocalY) {
		List<StoredBlockEntity> result = new ArrayList<>();
		Map<BlockPos, BlockEntity> live = chunk.getBlockEntities();
		live.forEach((pos, blockEntity) -> {
			if (inSlice(pos, cube, minLocalY, maxLocalY)) {
				result.add(CubeBlockEntities.save(packLocal(pos), blockEntity, level.registryAccess()));
			}
		});
		chunk.getBlockEntityNbts().forEach((pos, tag) -> {
			// A pending tag at a position with a live block entity is skipped, so each position
			// yields at most one entry.
			if (!inSlice(pos, cube, minLocalY, maxLocalY) || live.containsKey(pos)) {
				return;
			}
			Identifier type = Identifier.tryParse(tag.getStringOr("id", ""));
			if (type == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)) {
				Mc3.LOGGER.warn("Dropping pending block entity at {} with unknown type id \"{}\"",
						pos, tag.getStringOr("id", ""));
				return;
			}
			result.add(new StoredBlockEntity(packLocal(pos), type, CubeBlockEntities.storedData(tag)));
		});
		// The sort is by unsigned local position so the order does not depend on map iteration; a
		// packed short can be negative as a signed value.
		result.sort(Comparator.comparingInt(blockEntity -> Short.toUnsignedInt(blockEntity.localPosition())));
		return List.copyOf(result);
	}

	/** The column's saved ticks in the cube's local Y range, their delays turned into game times. */
	public static <T> List<StoredTick> compatibilityTicks(List<SavedTick<T>> ticks, CubePos cube, int minLocalY,
			int maxLocalY, long currentTick, Function<T, Identifier> typeId) {
		List<StoredTick> result = new ArrayList<>();
		for (int index = 0; index < ticks.size(); index++) {
			SavedTick<T> tick = ticks.get(index);
			BlockPos pos = tick.pos();
			if (inSlice(pos, cube, minLocalY, maxLocalY)) {
				// An unregistered tick type throws here and aborts the whole slice.
				Identifier type = Objects.requireNonNull(typeId.apply(tick.type()), "Unregistered tick type");
				// Delays become absolute game times: current tick 1000 with delay 5 gives 1005.
				// The list index is passed along with each kept tick.
				result.add(StoredTick.of(type, pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15,
						currentTick + tick.delay(), tick.priority(), index));
			}
		}
		return List.copyOf(result);
	}

	/** The section's post-processing marks in the local Y range, as cube-local positions. */
	public static ShortList compatibilityPostProcessing(LevelChunk chunk, int sectionY, int minLocalY, int maxLocalY) {
		ShortList packed = chunk.getPostProcessing()[chunk.getSectionIndexFromSectionY(sectionY)];
		// A missing or empty entry for the section gives an immutable empty list.
		if (packed == null || packed.isEmpty()) {
			return ShortList.of();
		}
		ShortList result = new ShortArrayList(packed.size());
		for (int index = 0; index < packed.size(); index++) {
			short local = DeferredLayerSlices.cubeLocalPostProcessing(packed.getShort(index));
			int localY = CubePos.localY(local);
			if (localY >= minLocalY && localY <= maxLocalY) {
				result.add(local);
			}
		}
		return result;
	}

	/** Removes from the column the block entities (live and pending) that moved into the cube. */
	public static void retireCompatibilityBlockEntities(LevelChunk chunk, CubePos cube,
			List<StoredBlockEntity> blockEntities) {
		Map<BlockPos, CompoundTag> pending = ((ChunkAccessPendingBlockEntityAccessor) chunk).mc3$pendingBlockEntities();
		for (StoredBlockEntity blockEntity : blockEntities) {
			BlockPos pos = CubeBlockEntities.blockPosition(cube, blockEntity.localPosition());
			// The position is removed both from the pending tags and from the live map, so the
			// column no longer carries block entities the cube now holds.
			pending.remove(pos);
			chunk.removeBlockEntity(pos);
		}
	}

	/** The player's view if it tracks {@code level}, else null. */
	private static CubeTrackingView currentView(ServerPlayer player, ServerLevel level) {
		CubeTrackedPlayer tracked = (CubeTrackedPlayer) player;
		CubeTrackingView view = tracked.mc3$getCubeTrackingView();
		// The player must be in this very level object, and the stored dimension must match as
		// well.
		return view != null && player.level() == level && level.dimension().equals(tracked.mc3$getLastCubeDimension())
				? view : null;
	}

	private static void release(ServerLevel level, CubeTrackingView view) {
		// The level is null when the previous dimension is no longer loaded; on unload the
		// repository may already be gone.
		LevelCubeRepository repository = level == null ? null : LevelCubeRepository.getIfPresentOrNull(level);
		if (repository != null) {
			view.forEach(repository::release);
		}
	}

	private static boolean inSlice(BlockPos pos, CubePos cube, int minLocalY, int maxLocalY) {
		// The shift and mask floor for negatives: y -1 gives cube y -1 and local y 15.
		int localY = pos.getY() & 15;
		return pos.getX() >> 4 == cube.x() && pos.getY() >> 4 == cube.y() && pos.getZ() >> 4 == cube.z()
				&& localY >= minLocalY && localY <= maxLocalY;
	}

	private static short packLocal(BlockPos pos) {
		return CubePos.packLocal(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}
}
