// Stand-in for the command library (command context): the source and the parsed arguments of a command line.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
	private final S source;
	private final Map<String, Object> arguments;

	public CommandContext(final S source, final Map<String, Object> arguments) {
		this.source = source;
		this.arguments = arguments;
	}

	public S getSource() {
		return this.source;
	}

	public <V> V getArgument(final String name, final Class<V> type) {
		final Object value = this.arguments.get(name);
		if (value == null) {
			throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		}
		// A value of another type throws ClassCastException here, where Brigadier throws
		// IllegalArgumentException.
		return type.cast(value);
	}
}
