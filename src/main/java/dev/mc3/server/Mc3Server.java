/*
 * Hooks the mod's server side into Fabric events. Player events drop cube tracking and generation
 * membership held for the level being left, then send the cubic level config for the player's
 * current level. Cubic levels get their cube repository created on load and, with deferred bands
 * enabled, a deferred generation backend installed. Each end-of-level tick drains repository
 * completions before advancing residency, sweeping, band generation and pregeneration. On a
 * flushing save or on stop, generation is quiesced or shut down before repositories are flushed,
 * and flush failures are logged per level instead of thrown.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.profile.Mc3Profiler;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class Mc3Server {
	private Mc3Server() {}

	/**
	 * Each call adds another listener to every event, so this must run once during server-side
	 * initialisation.
	 */
	public static void init() {
		DeferredLayerGenerationBackend.init();
		CubeColumnResidency.init();
		Mc3Networking.init();
		TrueCubicSmokeCommands.init();
		Mc3Commands.init();

		// The client's request lists cubes, which are passed with the requesting player to the
		// tracker to be sent again.
		ServerPlayNetworking.registerGlobalReceiver(CubeResyncRequestPayload.TYPE, (payload, context) -> {
			CubeTracker.resendCubesMissingOnClient(context.player(), payload.cubes());
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			sendLevelConfig(handler.player);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			CubeTracker.clearCubeTracking(handler.player, handler.player.level());
			LayerGenerationManager.removePlayerIfPresent(handler.player.level(), handler.player);
		});
		// Tracking is cleared on the old player instance, since respawn creates a new one; the
		// config goes to the new instance, whose level may differ.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			CubeTracker.clearCubeTracking(oldPlayer, oldPlayer.level());
			sendLevelConfig(newPlayer);
		});
		// Cleanup is keyed by origin because after the change the player's level is already the
		// destination.
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
			CubeTracker.clearCubeTracking(player, origin);
			LayerGenerationManager.removePlayerIfPresent(origin, player);
			sendLevelConfig(player);
		});

		ServerTickEvents.END_LEVEL_TICK.register(level -> {
			if (Cubic.isCubic(level)) {
				LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
				if (repository != null) {
					repository.drainMainThreadCompletions();
					// The flag is true only while this level has at least one player.
					repository.tickColumnResidency(!level.players().isEmpty());
				}
				PoiColumnSweeper.tick(level);
				if (Mc3Config.get().usesDeferredBands()) {
					LayerGenerationManager.get(level).tick(level);
					SpawnBandCompleter.tick(level);
				}
				CubePregenerator.tick(level);
			}
		});
		ServerLevelEvents.LOAD.register((server, level) -> {
			if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
				// Throws if any layer leaves the cubic block range, so the level load fails with
				// the layer's key.
				validateLayerBounds(level, layered);
				if (Cubic.isCubic(level)) {
					// Create the level's cube repository as soon as the level loads.
					LevelCubeRepository.get(level);
					if (Mc3Config.get().usesDeferredBands()) {
						LayerGenerationManager.get(level)
								.installBackend(new DeferredLayerGenerationBackend(level, layered));
					}
				}
			}
		});

		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			Mc3.setCurrentServer(server);
			SpawnBandCompleter.onServerStarted(server);
		});
		ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> {
			// Non-flushing saves skip repository work entirely.
			if (!flush) return;
			// Quiesce generation before flushing each level's cube repository.
			for (ServerLevel level : server.getAllLevels()) {
				// Generation is quiesced before each level's flush; a failed flush is logged, so
				// later levels still flush.
				LayerGenerationManager.quiesceForSave(level);
				runQuietly(() -> LevelCubeRepository.flushAndWaitIfPresent(level),
						"flush the level cube repository for " + level.dimension().identifier());
			}
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			Mc3.setCurrentServer(null);
			Mc3Profiler.stopSilently("server_stopping");
			SpawnBandCompleter.shutdown(server);
			CubePregenerator.shutdown(server);
			// Shut down generation before the repositories are flushed.
			LayerGenerationManager.shutdown(server);
			for (ServerLevel level : server.getAllLevels()) {
				runQuietly(() -> LevelCubeRepository.flushAndWaitIfPresent(level, true),
						"flush the level cube repository for " + level.dimension().identifier());
			}
		});
		// Runs after SERVER_STOPPING has flushed every level.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			runQuietly(() -> LevelCubeRepository.shutdown(server),
					"shut down the level cube repositories; the reported data may be incomplete");
		});
		// Per-level helpers unload first, then generation, then the repository, and cube tracking
		// last.
		ServerLevelEvents.UNLOAD.register((server, level) -> {
			SpawnBandCompleter.onLevelUnload(level);
			CubePregenerator.onLevelUnload(level);
			PoiColumnSweeper.onLevelUnload(level);
			LayerGenerationManager.unload(level);
			LevelCubeRepository.unload(level);
			CubeTracker.onLevelUnload(level);
		});
	}

	/**
	 * Runs the action, logging any failure instead of propagating it.
	 */
	static void runQuietly(Runnable action, String description) {
		try {
			action.run();
		} catch (Throwable failure) {
			Mc3.LOGGER.error("Failed to " + description, failure);
		}
	}

	private static void validateLayerBounds(ServerLevel level, LayeredChunkGenerator generator) {
		for (Layer layer : generator.layers()) {
			// Only the layer's Y extent is checked; the first layer out of range aborts with its
			// key.
			if (layer.minY() < CubePos.MIN_BLOCK_COORDINATE || layer.maxY() > CubePos.MAX_BLOCK_COORDINATE) {
				throw new IllegalStateException("MC3 layer " + layer.stableKey() + " in "
						+ level.dimension().identifier() + " lies outside the cubic range -30000000..29999999");
			}
		}
	}

	private static void sendLevelConfig(ServerPlayer player) {
		ServerLevel level = player.level();
		if (Cubic.isCubic(level)) {
			Mc3Networking.sendCubicLevelConfig(player, level, Cubic.verticalViewDistance(playerViewDistance(player)));
		}
	}

	/** The player's requested view distance, clamped to the server's view distance. */
	private static int playerViewDistance(ServerPlayer player) {
		// Example: a request of 32 on a server with view distance 10 gives 10, and a request of 1
		// gives 2.
		return Mth.clamp(player.requestedViewDistance(), 2, player.level().getServer()
				.getPlayerList().getViewDistance());
	}
}
