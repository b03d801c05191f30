/*
 * Wires both command trees into the dispatcher through the Fabric registration callback; each tree
 * is gated on gamemaster permission. Profile subcommands pass the source's success and failure
 * senders into Mc3Profiler, which reports on its own. Pregeneration subcommands act on the level
 * the command was run in and answer with the status line from CubePregenerator. Handlers return 1
 * for success and 0 for failure, which Brigadier reports as the command's result.
 */
package dev.mc3.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.mc3.profile.Mc3Profiler;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.jfr.Environment;

/**
 * Operator commands: {@code /mc3 profile start <seconds>|stop|status} over {@link Mc3Profiler} and
 * {@code /mc3pregen start <centerChunkX> <centerChunkZ> <radiusChunks> <minCubeY> <maxCubeY>|status|stop}
 * over {@link CubePregenerator} in the source's level.
 */
public final class Mc3Commands {
	private Mc3Commands() {}

	public static void init() {
		// The callback adds both trees each time the registration event fires, so init only has to
		// hook it once.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			// The seconds argument has a minimum of 1, so the parser rejects zero or negative
			// durations before Mc3Profiler.start runs.
			dispatcher.register(Commands.literal("mc3")
					.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
					.then(Commands.literal("profile")
							.then(Commands.literal("start")
									.then(Commands.argument("seconds", IntegerArgumentType.integer(1))
											.executes(context -> Mc3Profiler.start(
													IntegerArgumentType.getInteger(context, "seconds"),
													Environment.from(context.getSource().getServer()),
													message -> context.getSource().sendSuccess(() -> message, false),
													context.getSource()::sendFailure))))
							.then(Commands.literal("stop")
									.executes(context -> Mc3Profiler.stop(
											message -> context.getSource().sendSuccess(() -> message, false),
											context.getSource()::sendFailure)))
							.then(Commands.literal("status")
									.executes(context -> Mc3Profiler.status(
											message -> context.getSource().sendSuccess(() -> message, false))))));

			// The integer arguments are unbounded here; any range checks on radius or cube Ys are
			// left to CubePregenerator.start, which reports them as an error string.
			dispatcher.register(Commands.literal("mc3pregen")
					.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
					.then(Commands.literal("start")
							.then(Commands.argument("centerChunkX", IntegerArgumentType.integer())
									.then(Commands.argument("centerChunkZ", IntegerArgumentType.integer())
											.then(Commands.argument("radiusChunks", IntegerArgumentType.integer())
													.then(Commands.argument("minCubeY", IntegerArgumentType.integer())
															.then(Commands.argument("maxCubeY", IntegerArgumentType.integer())
																	.executes(Mc3Commands::startPregen)))))))
					.then(Commands.literal("status")
							.executes(context -> reply(context.getSource(),
									CubePregenerator.status(context.getSource().getLevel()))))
					.then(Commands.literal("stop")
							.executes(context -> {
								ServerLevel level = context.getSource().getLevel();
								// A false result means no task was running in this level, so the
								// command fails with 0 instead of printing a status.
								if (!CubePregenerator.stop(level)) {
									context.getSource().sendFailure(Component.literal(
											"no pregeneration task is running in this level"));
									return 0;
								}
								return reply(context.getSource(), CubePregenerator.status(level));
							})));
		});
	}

	private static int startPregen(CommandContext<CommandSourceStack> context) {
		ServerLevel level = context.getSource().getLevel();
		String error = CubePregenerator.start(level,
				IntegerArgumentType.getInteger(context, "centerChunkX"),
				IntegerArgumentType.getInteger(context, "centerChunkZ"),
				IntegerArgumentType.getInteger(context, "radiusChunks"),
				IntegerArgumentType.getInteger(context, "minCubeY"),
				IntegerArgumentType.getInteger(context, "maxCubeY"));
		// A non-null string from start is the rejection reason; null means the task began, and its
		// first status line is sent back.
		if (error != null) {
			context.getSource().sendFailure(Component.literal(error));
			return 0;
		}
		return reply(context.getSource(), CubePregenerator.status(level));
	}

	private static int reply(CommandSourceStack source, String line) {
		// Passing false keeps the reply to the sender instead of also broadcasting it to other
		// operators; returning 1 marks the command as succeeded.
		source.sendSuccess(() -> Component.literal(line), false);
		return 1;
	}
}
