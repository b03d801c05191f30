// Stand-in for Minecraft (commands): the server's command dispatcher and node builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

public class Commands {
	/** The permission level of operators allowed to use game-master commands. */
	public static final int LEVEL_GAMEMASTERS = 2;

	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public static LiteralArgumentBuilder<CommandSourceStack> literal(final String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	/** A node requirement: the source has at least the given permission level. */
	public static Predicate<CommandSourceStack> hasPermission(final int level) {
		return source -> source.hasPermission(level);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name, final ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return this.dispatcher;
	}

	/** Runs a command line, with or without its leading slash; syntax errors go to the source as failures. */
	public void performPrefixedCommand(final CommandSourceStack source, final String command) {
		final String line = command.startsWith("/") ? command.substring(1) : command;
		// Only syntax errors are caught here; the game also reports other exceptions as failed
		// commands.
		try {
			this.dispatcher.execute(line, source);
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getMessage()));
		}
	}

	/** Which kind of server the commands are registered for. */
	public enum CommandSelection {
		INTEGRATED
	}
}
