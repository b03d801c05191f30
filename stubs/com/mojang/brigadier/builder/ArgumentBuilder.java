// Stand-in for the command library (argument builder): a command tree node with its children and command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
	private Command<S> command;
	private Predicate<S> requirement = source -> true;

	protected abstract T getThis();

	public T then(final ArgumentBuilder<S, ?> argument) {
		this.arguments.add(argument);
		return getThis();
	}

	public T executes(final Command<S> command) {
		this.command = command;
		return getThis();
	}

	/** Only sources passing the requirement may use this node and those below it. */
	public T requires(final Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public Predicate<S> getRequirement() {
		return this.requirement;
	}

	public List<ArgumentBuilder<S, ?>> getArguments() {
		return this.arguments;
	}

	public Command<S> getCommand() {
		return this.command;
	}
}
