// Stand-in for the command library (integer argument): a whole number no less than a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
	private final int minimum;

	private IntegerArgumentType(final int minimum) {
		this.minimum = minimum;
	}

	public static IntegerArgumentType integer() {
		return integer(Integer.MIN_VALUE);
	}

	public static IntegerArgumentType integer(final int min) {
		return new IntegerArgumentType(min);
	}

	public static int getInteger(final CommandContext<?> context, final String name) {
		return context.getArgument(name, Integer.class);
	}

	/**
	 * Parses the whole word with Integer.parseInt, unlike Brigadier, which reads the number from a
	 * StringReader.
	 */
	@Override
	public Integer parse(final String word) throws CommandSyntaxException {
		final int value;
		try {
			value = Integer.parseInt(word);
		} catch (NumberFormatException e) {
			throw new CommandSyntaxException("Invalid integer '" + word + "'");
		}
		if (value < this.minimum) {
			throw new CommandSyntaxException("Integer must not be less than " + this.minimum + ", found " + value);
		}
		return value;
	}
}
