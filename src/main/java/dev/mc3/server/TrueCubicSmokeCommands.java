/*
 * Registers a server command, /mc3truecubic status, that reports diagnostics for the level of
 * whoever runs it. init only adds a registration callback, so it must run before the server fires
 * command registration. When the command runs, status collects report lines in a fixed order and
 * then sends each one back to the source: the dimension and its cubic flag, the overlay lines, the
 * canonical section count, the shed store count when available, and the pregeneration and
 * spawn-band activity.
 */
package dev.mc3.server;

import dev.mc3.api.Cubic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /mc3truecubic status}: the true-cubic state of the source's level (server overlay lines,
 * canonical all-air sections, shed column stores, pregeneration and spawn-band activity).
 */
public final class TrueCubicSmokeCommands {
	private TrueCubicSmokeCommands() {}

	/**
	 * The command tree is rebuilt each time the registration event fires. No requirement is set on
	 * either node, so Brigadier's default lets any source run the status command.
	 */
	public static void init() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				dispatcher.register(Commands.literal("mc3truecubic")
						.then(Commands.literal("status")
								.executes(context -> status(context.getSource())))));
	}

	private static int status(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		ServerPlayer player = source.getPlayer();
		// Sources that are not players, such as the server console, have no player, so the overlay
		// lines get a null id.
		UUID playerId = player == null ? null : player.getUUID();
		List<String> lines = new ArrayList<>();
		lines.add("[MC3] " + level.dimension().identifier() + " cubic " + Cubic.isCubic(level));
		lines.addAll(Mc3DebugStatus.overlayLines(level, playerId));
		lines.add("[MC3] canonical sections " + CanonicalChunkSections.canonicalCount());
		// The shed-store line appears only when the chunk map implements the Stats interface;
		// otherwise it is left out and nothing fails.
		if (level.getChunkSource().chunkMap instanceof ChunkSaveBackpressure.Stats stats) {
			lines.add("[MC3] shed column stores " + stats.mc3$shedColumnStores());
		}
		lines.add("[MC3] pregen active " + CubePregenerator.hasActiveTasks()
				+ ", spawn bands active " + SpawnBandCompleter.hasActiveTasks());
		for (String line : lines) {
			// Passing false means the message goes only to this source and is not broadcast to
			// operators.
			source.sendSuccess(() -> Component.literal(line), false);
		}
		// Returning 1 reports one successful run to the dispatcher.
		return 1;
	}
}
