package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;
import dev.mc3.profile.Mc3Profiling;
import dev.mc3.server.storage.StoredCube;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Streams one connection's cubes: queues the cubes its player's view gained, has the repository
 * prepare them and sends them in acknowledged batches within the chunk sender's quota; sends the
 * forgets for cubes the view lost, resends stale cubes and re-ingests changed far cubes into Voxy.
 * One per {@code PlayerChunkSender}, used on the server thread only.
 */
public final class CubeSender {
	/** Cubes queued for preparation, nearest first as the tracker queued them. */
	private final Set<CubePos> pending = new LinkedHashSet<>();
	/** Cubes the repository is loading or generating. */
	private final Map<CubePos, CompletableFuture<ResidentCube>> preparing = new LinkedHashMap<>();
	/** Resident cubes waiting for batch quota. */
	private final Set<CubePos> ready = new LinkedHashSet<>();
	/** Sent cubes to send again with their current content. */
	private final Set<CubePos> refresh = new LinkedHashSet<>();
	private final Set<CubePos> sent = new HashSet<>();
	private final Set<CubePos> pendingForgets = new LinkedHashSet<>();
	/** Cubes beyond the view that the client's Voxy holds, and those of them changed since. */
	private final Set<CubePos> voxyHeld = new HashSet<>();
	private final Set<CubePos> voxyPending = new LinkedHashSet<>();
	private int unacknowledgedBatches;

	/** Queue counts for the debug overlay. */
	public record SenderSnapshot(int pending, int refreshPending, int preparing, int unacknowledgedBatches) {
	}

	/** Sends what this tick allows: forgets, preparation starts, a batch of cubes, Voxy re-ingests. */
	public void sendPendingCubes(ServerPlayer player, PlayerChunkSenderAccess access) {
		unacknowledgedBatches = access.mc3$getUnacknowledgedBatches();
		ServerLevel level = player.level();
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		if (repository == null) {
			return;
		}
		Mc3Profiling.count(Mc3Profiling.Metric.SERVER_PENDING_SEND_HIGH_WATER,
				pending.size() + preparing.size() + ready.size() + refresh.size(), null);
		Mc3Profiling.count(Mc3Profiling.Metric.SERVER_PENDING_FORGET_HIGH_WATER, pendingForgets.size(), null);
		int budget = Math.max(1, Mc3Config.get().maxCubeUpdatesPerTick);
		budget = sendForgets(player, budget);
		budget = startPreparation(repository, budget);
		collectPrepared(level);
		sendBatch(player, access, repository);
		sendVoxyIngests(player, repository, budget);
	}

	/** Whether the cube was sent or is resident and waiting only for batch quota. */
	public boolean hasPayload(CubePos cube) {
		return sent.contains(cube) || ready.contains(cube);
	}

	/** Whether the client was sent the cube since it entered the view. */
	public boolean hasSent(CubePos cube) {
		return sent.contains(cube);
	}

	/** A block of the cube changed: if the client's Voxy holds it from beyond the view, ingest it again. */
	public void invalidateVoxyFar(CubePos cube) {
		if (voxyHeld.remove(cube)) {
			voxyPending.add(cube);
		}
	}

	public SenderSnapshot debugSnapshot() {
		return new SenderSnapshot(pending.size() + ready.size(), refresh.size(), preparing.size(),
				unacknowledgedBatches);
	}

	/** The cube entered the view: send it in full, even if the client still holds an older copy. */
	void enqueue(CubePos cube) {
		pendingForgets.remove(cube);
		voxyHeld.remove(cube);
		voxyPending.remove(cube);
		sent.remove(cube);
		refresh.remove(cube);
		if (!preparing.containsKey(cube) && !ready.contains(cube)) {
			pending.add(cube);
		}
	}

	/**
	 * The cube left the view: drop its queued work and forget it on the client if it was sent. With
	 * {@code heldByVoxy} the client's Voxy keeps it, so its later changes are ingested again.
	 */
	void forget(CubePos cube, boolean heldByVoxy) {
		pending.remove(cube);
		preparing.remove(cube);
		ready.remove(cube);
		refresh.remove(cube);
		if (sent.remove(cube)) {
			pendingForgets.add(cube);
			if (heldByVoxy) {
				voxyHeld.add(cube);
			}
		}
	}

	/** The client holds the cube from a view the connection no longer streams (a respawned player's): forget it there. */
	void forgetOnClient(CubePos cube) {
		pendingForgets.add(cube);
	}

	/** Sends a sent cube again with its current content. */
	void refresh(CubePos cube) {
		if (sent.contains(cube)) {
			refresh.add(cube);
		}
	}

	/** Stops following far cubes outside {@code voxyView}. */
	void retainVoxyFar(CubeTrackingView voxyView) {
		voxyHeld.removeIf(cube -> !voxyView.contains(cube));
		voxyPending.removeIf(cube -> !voxyView.contains(cube));
	}

	/** Drops every queue and what was sent: the client starts over. */
	void clear() {
		pending.clear();
		preparing.clear();
		ready.clear();
		refresh.clear();
		sent.clear();
		pendingForgets.clear();
		voxyHeld.clear();
		voxyPending.clear();
	}

	private int sendForgets(ServerPlayer player, int budget) {
		if (pendingForgets.isEmpty()) {
			return budget;
		}
		long started = Mc3Profiling.begin();
		int count = 0;
		for (Iterator<CubePos> iterator = pendingForgets.iterator(); iterator.hasNext() && count < budget;) {
			Mc3Networking.sendForgetCube(player, iterator.next());
			iterator.remove();
			count++;
		}
		Mc3Profiling.record(Mc3Profiling.Metric.SERVER_FORGET_BATCH, started, count, null);
		return budget - count;
	}

	private int startPreparation(LevelCubeRepository repository, int budget) {
		int started = 0;
		for (Iterator<CubePos> iterator = pending.iterator(); iterator.hasNext() && started < budget;) {
			CubePos cube = iterator.next();
			iterator.remove();
			preparing.put(cube, repository.getOrGenerate(cube));
			started++;
		}
		return budget - started;
	}

	/** Moves prepared cubes to the ready set; in deferred_band mode only once their band is deliverable. */
	private void collectPrepared(ServerLevel level) {
		LayerGenerationManager generation = Mc3Config.get().usesDeferredBands() ? LayerGenerationManager.get(level) : null;
		for (Iterator<Map.Entry<CubePos, CompletableFuture<ResidentCube>>> iterator = preparing.entrySet().iterator();
				iterator.hasNext();) {
			Map.Entry<CubePos, CompletableFuture<ResidentCube>> entry = iterator.next();
			CubePos cube = entry.getKey();
			CompletableFuture<ResidentCube> future = entry.getValue();
			if (!future.isDone()) {
				continue;
			}
			if (future.isCompletedExceptionally()) {
				iterator.remove();
				Throwable failure = failureOf(future);
				if (LevelCubeRepository.isTerminalFailure(failure)) {
					Mc3.LOGGER.error("Cube {} cannot be prepared and will not be sent", cube, failure);
				} else {
					Mc3.LOGGER.warn("Preparing cube {} failed; retrying", cube, failure);
					pending.add(cube);
				}
				continue;
			}
			if (generation != null && !(generation.isCubeReady(level, cube)
					&& generation.isCubeDecorationReadyForDelivery(cube))) {
				continue;
			}
			iterator.remove();
			ready.add(cube);
		}
	}

	/** Sends the nearest ready and refreshed cubes as one batch, as vanilla sends chunks. */
	private void sendBatch(ServerPlayer player, PlayerChunkSenderAccess access, LevelCubeRepository repository) {
		if ((ready.isEmpty() && refresh.isEmpty())
				|| access.mc3$getUnacknowledgedBatches() >= access.mc3$getMaxUnacknowledgedBatches()) {
			return;
		}
		float quota = access.mc3$getBatchQuota();
		if (quota < 1.0F) {
			return;
		}
		List<CubePos> candidates = new ArrayList<>(ready.size() + refresh.size());
		candidates.addAll(ready);
		candidates.addAll(refresh);
		int limit = access.mc3$isMemoryConnection() ? candidates.size() : Math.min(candidates.size(), (int) quota);
		if (limit < candidates.size()) {
			CubePos center = playerCube(player);
			candidates.sort(Comparator.comparingLong(cube -> cube.distSqr(center)));
		}
		long started = Mc3Profiling.begin();
		List<CubeWithLightV2Payload> payloads = new ArrayList<>(limit);
		for (CubePos cube : candidates.subList(0, limit)) {
			ready.remove(cube);
			refresh.remove(cube);
			ResidentCube resident = repository.getReferencedResidentOrNull(cube);
			if (resident == null) {
				// No longer resident: prepare it again.
				sent.remove(cube);
				pending.add(cube);
				continue;
			}
			payloads.add(build(resident, cube));
		}
		if (payloads.isEmpty()) {
			return;
		}
		player.connection.send(ClientboundChunkBatchStartPacket.INSTANCE);
		for (CubeWithLightV2Payload payload : payloads) {
			Mc3Networking.sendCubeWithLight(player, payload);
			sent.add(payload.cubePos());
		}
		player.connection.send(new ClientboundChunkBatchFinishedPacket(payloads.size()));
		access.mc3$setUnacknowledgedBatches(access.mc3$getUnacknowledgedBatches() + 1);
		access.mc3$setBatchQuota(quota - payloads.size());
		unacknowledgedBatches = access.mc3$getUnacknowledgedBatches();
		Mc3Profiling.record(Mc3Profiling.Metric.SERVER_SEND_BATCH, started, payloads.size(), null);
	}

	/** Ingests changed far cubes into the client's Voxy while they stay loaded. */
	private void sendVoxyIngests(ServerPlayer player, LevelCubeRepository repository, int budget) {
		if (voxyPending.isEmpty()) {
			return;
		}
		int count = 0;
		for (Iterator<CubePos> iterator = voxyPending.iterator(); iterator.hasNext() && count < budget;) {
			CubePos cube = iterator.next();
			iterator.remove();
			Optional<ResidentCube> resident = repository.getIfLoaded(cube);
			if (resident.isEmpty()) {
				continue;
			}
			CubeWithLightV2Payload payload = build(resident.get(), cube);
			Mc3Networking.sendVoxyIngest(player, new VoxyIngestPayload(
					payload.cubePos(), payload.sectionPayload(), payload.skyLight(), payload.blockLight()));
			voxyHeld.add(cube);
			count++;
		}
	}

	private static CubeWithLightV2Payload build(ResidentCube resident, CubePos cube) {
		long started = Mc3Profiling.begin();
		StoredCube stored = resident.snapshot();
		CubeWithLightV2Payload payload = CubeData.build(stored);
		Mc3Profiling.record(Mc3Profiling.Metric.SERVER_PAYLOAD_BUILD, started, stored.sectionPayload().length, cube);
		return payload;
	}

	private static Throwable failureOf(CompletableFuture<?> future) {
		try {
			future.join();
			return new IllegalStateException("Future completed normally");
		} catch (CompletionException failure) {
			return failure.getCause() == null ? failure : failure.getCause();
		} catch (CancellationException failure) {
			return failure;
		}
	}

	static CubePos playerCube(ServerPlayer player) {
		BlockPos pos = player.blockPosition();
		return CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ());
	}
}
