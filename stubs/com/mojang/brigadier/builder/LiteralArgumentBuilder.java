// Stand-in for the command library (literal builder): a node matched by one fixed word.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
	private final String literal;

	protected LiteralArgumentBuilder(final String literal) {
		this.literal = literal;
	}

	public static <S> LiteralArgumentBuilder<S> literal(final String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	@Override
	protected LiteralArgumentBuilder<S> getThis() {
		return this;
	}

	public String getLiteral() {
		return this.literal;
	}
}
