// Stand-in for the command library (dispatcher): the registered command trees; parses a line word by word and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public void register(final LiteralArgumentBuilder<S> command) {
		this.roots.add(command);
	}

	/**
	 * Walks the words of {@code input} down the trees (a literal first, else an argument
	 * whose type parses the word) and runs the command of the node the last word reaches;
	 * a node whose requirement the source fails is not matched.
	 */
	public int execute(final String input, final S source) throws CommandSyntaxException {
		final Map<String, Object> arguments = new HashMap<>();
		List<ArgumentBuilder<S, ?>> candidates = this.roots;
		ArgumentBuilder<S, ?> node = null;
		for (final String word : input.trim().split("\\s+")) {
			node = match(candidates, word, arguments);
			if (node == null || !node.getRequirement().test(source)) {
				throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "': " + input);
			}
			candidates = node.getArguments();
		}
		if (node == null || node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}

	private ArgumentBuilder<S, ?> match(final List<ArgumentBuilder<S, ?>> candidates, final String word,
			final Map<String, Object> arguments) throws CommandSyntaxException {
		for (final ArgumentBuilder<S, ?> candidate : candidates) {
			if (candidate instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
				return candidate;
			}
		}
		for (final ArgumentBuilder<S, ?> candidate : candidates) {
			if (candidate instanceof RequiredArgumentBuilder<?, ?> argument) {
				// Only the first argument child is tried, and its parse error ends the command;
				// Brigadier tries each argument child in turn.
				arguments.put(argument.getName(), argument.getType().parse(word));
				return candidate;
			}
		}
		return null;
	}
}
