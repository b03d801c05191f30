// Stand-in for Minecraft (GameRule): a named game rule with its default value.
package net.minecraft.world.level.gamerules;

/** A game rule. */
public final class GameRule<T> {
	private final String id;
	private final T defaultValue;

	GameRule(String id, T defaultValue) {
		this.id = id;
		this.defaultValue = defaultValue;
	}

	public T defaultValue() {
		return this.defaultValue;
	}
}
