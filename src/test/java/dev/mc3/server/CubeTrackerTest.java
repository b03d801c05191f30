/*
 * Runs a local server with a player on an in-process connection whose client side records every
 * payload, and checks what cube streaming sends. Each test sets the player's position and calls
 * CubeTracker.updateCubeTracking. It then pumps receiveCubes, which repeats the chunk sender's
 * per-tick work so queued cubes, forgets and ingests are sent. The cases cover the initial view,
 * movement, resync requests, block-entity removals, a respawn on the same connection, and view
 * differences computed directly on CubeTrackingView.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.LocalPlayConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeTrackerTest {
	private final List<CustomPacketPayload> received = new ArrayList<>();

	/** Ticks as the player's chunk sender does (quota refilled, batches acknowledged) until the client got {@code count} cubes. */
	private Set<CubePos> receiveCubes(ServerPlayer player, int count) {
		// The cast exposes the sender's quota and acknowledgement counters through
		// PlayerChunkSenderAccess.
		PlayerChunkSenderAccess access = (PlayerChunkSenderAccess) player.connection.chunkSender;
		// Gives up after 60 seconds, so a missing cube fails the assertion instead of hanging.
		long end = System.nanoTime() + 60_000_000_000L;
		do {
			// Each pass drains finished repository work and refills the batch quota. It clears
			// unacknowledged batches so sending is not held back, heals the view, and then sends.
			LevelCubeRepository.get(player.level()).drainMainThreadCompletions();
			access.mc3$setBatchQuota(access.mc3$getDesiredChunksPerTick());
			access.mc3$setUnacknowledgedBatches(0);
			CubeTracker.healCubeView(player, player.level());
			CubeTracker.sender(player).sendPendingCubes(player, access);
		} while (cubes().size() < count && System.nanoTime() < end);
		return cubes();
	}

	/**
	 * Only full cube payloads are counted; forgets, light and ingest payloads are ignored here.
	 */
	private Set<CubePos> cubes() {
		Set<CubePos> cubes = new HashSet<>();
		received.forEach(payload -> {
			if (payload instanceof CubeWithLightV2Payload cube) {
				cubes.add(cube.cubePos());
			}
		});
		return cubes;
	}

	/** A player placed in the level, connected to a client side that listens on every channel of the full-range protocol. */
	private ServerPlayer connect(ServerLevel level, String name) {
		// Registering every channel makes the client side accept the full-range protocol, and each
		// receiver appends the payload to received.
		for (CustomPacketPayload.Type<?> type : List.of(CubicLevelConfigPayload.TYPE, CubeWithLightV2Payload.TYPE,
				CubeLightV2Payload.TYPE, ForgetCubePayload.TYPE, CubeBlockUpdatesPayload.TYPE, CubeBlockEntityUpdatePayload.TYPE, VoxyIngestPayload.TYPE)) {
			ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> received.add(payload));
		}
		ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), name), 2);
		level.getServer().getPlayerList().placeNewPlayer(player);
		LocalPlayConnection.connect(player);
		return player;
	}

	@Test
	void playerGetsItsViewForgetsWhatItLeavesAndGetsResentCubes(@TempDir Path world) throws Exception {
		MinecraftServer server = HostWorld.server(world);
		ServerLevel level = server.overworld();
		ServerPlayer player = connect(level, "Streamed");
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
		// On join, the first payload is the level config with vertical distance 2.
		assertEquals(new CubicLevelConfigPayload(level.dimension().identifier(), 2), received.getFirst());

		// Horizontal view 0 and the vertical minimum 2: the five cubes of the player's column around cube y 2.
		player.setPos(8, 40, 8);
		CubeTracker.updateCubeTracking(player, level, 0);
		Set<CubePos> view = Set.of(CubePos.of(0, 0, 0), CubePos.of(0, 1, 0), CubePos.of(0, 2, 0), CubePos.of(0, 3, 0),
				CubePos.of(0, 4, 0));
		assertEquals(view, receiveCubes(player, 5));

		received.clear();
		// Y 56 is in cube 3, so the view becomes 1..5: only cube 5 is new and cube 0 is forgotten.
		player.setPos(8, 56, 8);
		receiveCubes(player, 0);
		CubeTracker.sender(player).invalidateVoxyFar(CubePos.of(0, 0, 0));
		assertEquals(Set.of(CubePos.of(0, 5, 0)), receiveCubes(player, 1));
		assertTrue(received.contains(new ForgetCubePayload(CubePos.of(0, 0, 0))));
		// The client's Voxy keeps the forgotten cube: its change is ingested again while the cube stays loaded.
		assertTrue(received.stream().anyMatch(payload -> payload instanceof VoxyIngestPayload ingest
				&& ingest.cubePos().equals(CubePos.of(0, 0, 0))));

		received.clear();
		// Cube 0 is no longer in view, so only cube 3 is sent again.
		ClientPlayNetworking.send(new CubeResyncRequestPayload(List.of(CubePos.of(0, 3, 0), CubePos.of(0, 0, 0))));
		assertEquals(Set.of(CubePos.of(0, 3, 0)), receiveCubes(player, 1));

		// Block-entity changes reach the client only for cubes it holds in view.
		received.clear();
		// Y 56 is in cube 3 at local position (8, 8, 8). Y 8 is in cube 0, which is out of view,
		// so it sends nothing.
		CubeBlockEntityUpdates.sendRemoval(level, CubeBlockAddress.of(8, 56, 8));
		CubeBlockEntityUpdates.sendRemoval(level, CubeBlockAddress.of(8, 8, 8));
		assertEquals(List.of(CubeBlockEntityUpdatePayload.removal(CubePos.of(0, 3, 0), CubePos.packLocal(8, 8, 8))), received);

		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		// Disconnecting releases every cube reference the player held.
		assertEquals(0, LevelCubeRepository.get(level).referencedCubeCount());
		LocalPlayConnection.disconnect();
		LevelCubeRepository.unload(level);
	}

	@Test
	void respawnedPlayerGetsItsNewViewAndTheClientForgetsTheOldOne(@TempDir Path world) throws Exception {
		MinecraftServer server = HostWorld.server(world);
		ServerLevel level = server.overworld();
		ServerPlayer old = connect(level, "Respawned");
		old.setPos(8, 40, 8);
		CubeTracker.updateCubeTracking(old, level, 0);
		receiveCubes(old, 5);

		// As PlayerList.respawn does: the new player on the old connection, its view queued as the level adds it,
		// then AFTER_RESPAWN while the connection still holds the old player.
		received.clear();
		server.getPlayerList().remove(old);
		ServerPlayer respawned = new ServerPlayer(level, old.getGameProfile(), 2);
		respawned.connection = old.connection;
		server.getPlayerList().getPlayers().add(respawned);
		// Y 100 is in cube 6, so the new view is cubes 4..8, and cube 4 overlaps the old 0..4
		// view.
		respawned.setPos(8, 100, 8);
		CubeTracker.updateCubeTracking(respawned, level, 0);
		ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, respawned, false);
		respawned.connection.player = respawned;
		LocalPlayConnection.connect(respawned);

		assertEquals(Set.of(CubePos.of(0, 4, 0), CubePos.of(0, 5, 0), CubePos.of(0, 6, 0), CubePos.of(0, 7, 0),
				CubePos.of(0, 8, 0)), receiveCubes(respawned, 5));
		// Cubes 0..3 were only in the old view, so each one is forgotten.
		for (int y = 0; y < 4; y++) {
			assertTrue(received.contains(new ForgetCubePayload(CubePos.of(0, y, 0))));
		}
		// Only the new view's five cubes stay referenced once the old player's references are
		// released.
		assertEquals(5, LevelCubeRepository.get(level).referencedCubeCount());
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(respawned.connection, server);
		LocalPlayConnection.disconnect();
		LevelCubeRepository.unload(level);
	}

	@Test
	void viewDifferenceKeepsTheOverlapAndClampsAtTheRangeEdge() {
		// A horizontal radius of 1 and a vertical radius of 1 give a 3 by 3 by 3 block of 27
		// cubes.
		CubeTrackingView low = CubeTrackingView.of(CubePos.of(0, 0, 0), 1, 1);
		CubeTrackingView raised = CubeTrackingView.of(CubePos.of(0, 1, 0), 1, 1);
		List<CubePos> entered = new ArrayList<>();
		List<CubePos> left = new ArrayList<>();
		// Moving up one cube adds the 9 cubes at Y 2 and drops the 9 at Y -1. The 18 cubes in both
		// views appear in neither list.
		CubeTrackingView.difference(low, raised, entered::add, left::add);
		assertEquals(9, entered.size());
		assertTrue(entered.stream().allMatch(cube -> cube.y() == 2) && left.stream().allMatch(cube -> cube.y() == -1));
		assertEquals(9, left.size());

		// Disjoint views swap wholesale; a view at the top of the range holds only legal cubes.
		entered.clear();
		left.clear();
		// A vertical radius of 2 around 1_874_999 would reach 1_875_001, but only Ys up to
		// 1_874_999 are produced, so three cubes enter in ascending order.
		CubeTrackingView top = CubeTrackingView.of(CubePos.of(5, 1_874_999, 5), 0, 2);
		CubeTrackingView.difference(low, top, entered::add, left::add);
		assertEquals(27, left.size());
		assertEquals(List.of(CubePos.of(5, 1_874_997, 5), CubePos.of(5, 1_874_998, 5), CubePos.of(5, 1_874_999, 5)), entered);
		entered.clear();
		// Starting from EMPTY, every cube of the target view enters.
		CubeTrackingView.difference(CubeTrackingView.EMPTY, top, entered::add, left::add);
		assertEquals(3, entered.size());
	}
}
