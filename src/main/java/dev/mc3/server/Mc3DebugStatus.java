/*
 * Builds up to four server-side debug overlay lines for a level: cube repository generation and
 * allocation counts, worldgen queue states, one player's cube sender backlog, and pregeneration
 * progress. Each source adds its line only when it exists, so the result can be empty.
 */
package dev.mc3.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class Mc3DebugStatus {
	private Mc3DebugStatus() {
	}

	public static List<String> overlayLines(ServerLevel level, @Nullable UUID playerId) {
		List<String> lines = new ArrayList<>(4);
		// The lookup returns null instead of creating a repository, so no line is added for that
		// source.
		LevelCubeRepository cubes = LevelCubeRepository.getIfPresentOrNull(level);
		if (cubes != null) {
			// Locale.ROOT keeps the number format the same whatever the server's default locale
			// is.
			lines.add(String.format(Locale.ROOT,
					"[MC3 srv] gen %d active / %d queued | repo %d allocated / %d referenced, %d terminal failures",
					cubes.activeGenerationCount(),
					cubes.queuedGenerationCount(),
					cubes.allocatedCubeCount(),
					cubes.referencedCubeCount(),
					cubes.terminalFailureCount()));
		}
		LayerGenerationManager worldgen = LayerGenerationManager.getIfPresentOrNull(level);
		if (worldgen != null) {
			LayerGenerationManager.Snapshot snapshot = worldgen.snapshot();
			lines.add(String.format(Locale.ROOT,
					"[MC3 srv] worldgen %d active / %d queued (%d waiting, %d ready, %d blocked)",
					snapshot.active(), snapshot.queued(), snapshot.waiting(), snapshot.ready(), snapshot.blocked()));
		}
		// A null id or an offline player skips the sender line.
		ServerPlayer player = playerId == null ? null : level.getServer().getPlayerList().getPlayer(playerId);
		if (player != null) {
			CubeSender.SenderSnapshot sender = CubeTracker.sender(player).debugSnapshot();
			lines.add(String.format(Locale.ROOT,
					"[MC3 srv] sender %d pending, %d refresh, %d preparing, %d unacked batches",
					sender.pending(), sender.refreshPending(), sender.preparing(), sender.unacknowledgedBatches()));
		}
		String pregen = CubePregenerator.activeProgressOrNull(level);
		if (pregen != null) {
			lines.add("[MC3 srv] pregen " + pregen);
		}
		// The returned list is unmodifiable.
		return List.copyOf(lines);
	}
}
