// Stand-in for the command library (syntax error): a command line that names no runnable command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(final String message) {
		super(message);
	}
}
