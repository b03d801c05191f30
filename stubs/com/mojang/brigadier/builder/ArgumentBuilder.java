// Stand-in for the command library (argument builder): a command tree node with its children and command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
	private Command<S> command;

	protected abstract T getThis();

	public T then(final ArgumentBuilder<S, ?> argument) {
		this.arguments.add(argument);
		return getThis();
	}

	public T executes(final Command<S> command) {
		this.command = command;
		return getThis();
	}

	public List<ArgumentBuilder<S, ?>> getArguments() {
		return this.arguments;
	}

	public Command<S> getCommand() {
		return this.command;
	}
}
