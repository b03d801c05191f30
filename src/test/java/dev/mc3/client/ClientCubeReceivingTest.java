/*
 * Sends cube payloads from a local server player through their codecs into the client's receivers.
 * It then checks that the client stores each cube and mirrors those within the level's height into
 * its sections. It also checks that the client lights them, applies block updates, clamps the
 * player's movement, forgets cubes and asks again for cubes it still lacks. The second test places
 * the player far above the level's sections to show that cubes held only in the store count as
 * received. Each test disconnects in finally, so no connection or client session carries into the
 * next test.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.mc3.api.cube.CubePos;
import dev.mc3.mixin.client.ChunkSkyLightSourcesAccessor;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.LocalPlayConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J15: cube payloads reach the client's receivers through their codecs, as the server sends them. */
class ClientCubeReceivingTest {
	@Test
	void cubesAreStoredMirroredLitUpdatedForgottenAndResynced() {
		// Both inits register the payload types and the client receivers before anything is sent.
		Mc3Networking.init();
		Mc3ClientCubes.init();
		// The player stands at (8, 8, 8), inside cube (0, 0, 0).
		final Minecraft client = TestClient.client(new Vec3(8, 8, 8));
		final ClientLevel level = client.level;
		final ServerPlayer server = new ServerPlayer(null, new GameProfile(UUID.randomUUID(), "p"), 12);
		final List<CubeResyncRequestPayload> requests = new ArrayList<>();
		// Collects each resync request that the client sends back to the server.
		ServerPlayNetworking.registerGlobalReceiver(CubeResyncRequestPayload.TYPE, (payload, context) -> requests.add(payload));
		// Joins the server player to the local client, so ServerPlayNetworking.send encodes each
		// payload and hands it to the client's receiver.
		LocalPlayConnection.connect(server);
		try {
			// Marks the client's level as cubic, with a vertical view distance of 1.
			ServerPlayNetworking.send(server, new CubicLevelConfigPayload(level.dimension().identifier(), 1));
			assertTrue(CubicClientState.isCubic(level));
			final CubePos home = CubePos.of(0, 0, 0);
			// Cube Y 100 covers blocks 1600 to 1615, far above the level's top at 320 (-64 plus a
			// height of 384), so the client can store it but cannot mirror it.
			final CubePos high = CubePos.of(0, 100, 0);
			ServerPlayNetworking.send(server, TestClient.cube(home, Blocks.STONE.defaultBlockState()));
			// The high cube arrives in its legacy payload form, so both encodings are exercised.
			ServerPlayNetworking.send(server, TestClient.cube(high, Blocks.GLOWSTONE.defaultBlockState()).toLegacyPayload());
			ServerPlayNetworking.send(server, new CubeLightV2Payload(home, CompactLightLayer.uniform(7), CompactLightLayer.absent()));

			// Stored, mirrored into the level's section (the high cube lies above the level's sections), lit.
			assertEquals(2, ClientCubeCache.knownSectionCount());
			assertEquals(List.of(true, false), List.of(ClientCubeCache.hasSectionMirror(level, 0, 0, 0),
					ClientCubeCache.hasSectionMirror(level, 0, 100, 0)));
			// TestClient.cube puts its state at local (1, 2, 3), which is block (1, 2, 3) in cube
			// (0, 0, 0).
			assertEquals(Blocks.STONE.defaultBlockState(), level.getBlockState(new BlockPos(1, 2, 3)));
			final ChunkSkyLightSourcesAccessor sources = (ChunkSkyLightSourcesAccessor) level.getChunkSource().getChunkNow(0, 0)
					.getSkyLightSources();
			// The heightmap is indexed x + 16 z, here 1 + 48 = 49. Its stored value plus the
			// storage minimum Y gives 3, one above the stone at y 2.
			assertEquals(3, sources.mc3$getHeightmap().get(1 + 3 * 16) + sources.mc3$getStorageMinY());
			// Local y 2 in cube Y 100 is block 1600 + 2 = 1602.
			assertEquals(Blocks.GLOWSTONE.defaultBlockState(), ClientCubeCache.storedBlockState(level, new BlockPos(1, 1602, 3)));
			assertEquals(2, ClientCubeCache.pendingLightUpdateCount());
			// A level update drains both pending light updates and leaves one topology relight
			// queued.
			level.update();
			assertEquals(List.of(0, 1), List.of(ClientCubeCache.pendingLightUpdateCount(),
					ClientCubeCache.pendingTopologyRelightCount()));

			// Block updates: through the level for the mirror, into the store otherwise.
			ServerPlayNetworking.send(server, new CubeBlockUpdatesPayload(home, List.of(new CubeBlockUpdatesPayload.BlockUpdate(
					CubePos.packLocal(1, 2, 3), Block.BLOCK_STATE_REGISTRY.getId(Blocks.WATER.defaultBlockState())))));
			// The same local (1, 2, 3) changes in both cubes: to water in the mirrored home cube,
			// read back through the level, and to air in the stored high cube.
			ServerPlayNetworking.send(server, new CubeBlockUpdatesPayload(high, List.of(new CubeBlockUpdatesPayload.BlockUpdate(
					CubePos.packLocal(1, 2, 3), Block.BLOCK_STATE_REGISTRY.getId(Blocks.AIR.defaultBlockState())))));
			assertEquals(Blocks.WATER.defaultBlockState(), level.getBlockState(new BlockPos(1, 2, 3)));
			assertEquals(Blocks.AIR.defaultBlockState(), ClientCubeCache.storedBlockState(level, new BlockPos(1, 1602, 3)));
			// The update is applied directly rather than sent, so the exception raised for a state
			// id of 1,000,000 reaches the test.
			assertThrows(IllegalArgumentException.class, () -> ClientCubeCache.applyBlockUpdates(client, new CubeBlockUpdatesPayload(
					high, List.of(new CubeBlockUpdatesPayload.BlockUpdate((short) 0, 1_000_000)))));

			// The player is held inside the known cube; cubes missing on two scans are asked for again.
			for (int tick = 0; tick < 120; tick++) {
				ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
			}
			// From x 8, a move of 10 is cut to 7, which stops the player at x 15, the last block
			// of cube (0, 0, 0), to within 0.001.
			assertEquals(7, ClientPlayerReadiness.clampMovement(client.player, new Vec3(10, 0, 0)).x, 1e-3);
			// A move of 5 upward ends at y 13, still inside the cube, so it passes unchanged.
			assertEquals(new Vec3(0, 5, 0), ClientPlayerReadiness.clampMovement(client.player, new Vec3(0, 5, 0)));
			// Only the first request is checked: it is full at MAX_CUBES, leaves out the known
			// home cube and starts with a neighbour at squared distance 1.
			final List<CubePos> asked = requests.get(0).cubes();
			assertEquals(CubeResyncRequestPayload.MAX_CUBES, asked.size());
			assertFalse(asked.contains(home));
			assertEquals(1, asked.get(0).distSqr(home));

			// Forgetting home leaves only the high cube known and removes the mirror, so the level
			// reads air at (1, 2, 3) and the heightmap column drops back to 0.
			ServerPlayNetworking.send(server, new ForgetCubePayload(home));
			assertEquals(1, ClientCubeCache.knownSectionCount());
			assertFalse(ClientCubeCache.hasSectionMirror(level, 0, 0, 0));
			assertEquals(Blocks.AIR.defaultBlockState(), level.getBlockState(new BlockPos(1, 2, 3)));
			assertEquals(0, sources.mc3$getHeightmap().get(1 + 3 * 16));
		} finally {
			// Disconnecting and firing the client disconnect event end both the connection and the
			// client session before the next test.
			LocalPlayConnection.disconnect();
			ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
		}
	}

	@Test
	void cubesAboveTheLevelsSectionsCountAsReceived() {
		Mc3Networking.init();
		Mc3ClientCubes.init();
		// Y 40008 lies in cube Y 2500 (blocks 40000 to 40015), well above the level's sections.
		final Minecraft client = TestClient.client(new Vec3(8, 40008, 8));
		final ServerPlayer server = new ServerPlayer(null, new GameProfile(UUID.randomUUID(), "p"), 12);
		final List<CubeResyncRequestPayload> requests = new ArrayList<>();
		ServerPlayNetworking.registerGlobalReceiver(CubeResyncRequestPayload.TYPE, (payload, context) -> requests.add(payload));
		LocalPlayConnection.connect(server);
		try {
			ServerPlayNetworking.send(server, new CubicLevelConfigPayload(client.level.dimension().identifier(), 1));
			final List<CubePos> received = new ArrayList<>();
			// Sends the 27 air cubes of the 3 by 3 by 3 block centred on the player's cube, all of
			// them above the level's height.
			for (int x = -1; x <= 1; x++) {
				for (int y = 2499; y <= 2501; y++) {
					for (int z = -1; z <= 1; z++) {
						received.add(CubePos.of(x, y, z));
						ServerPlayNetworking.send(server, TestClient.cube(CubePos.of(x, y, z), Blocks.AIR.defaultBlockState()));
					}
				}
			}
			for (int tick = 0; tick < 120; tick++) {
				ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
			}
			// None of the sent cubes appears in the first resync request, so cubes held only in
			// the store count as received.
			assertTrue(requests.get(0).cubes().stream().noneMatch(received::contains));
			// The move (3, -3, 3) ends at (11, 40005, 11), still in the player's cube, and is not
			// clamped.
			assertEquals(new Vec3(3, -3, 3), ClientPlayerReadiness.clampMovement(client.player, new Vec3(3, -3, 3)));
		} finally {
			LocalPlayConnection.disconnect();
			ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
		}
	}
}
