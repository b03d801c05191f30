// Stand-in for Minecraft (GameRules): a level's game rule values; the stand-in keeps every default.
package net.minecraft.world.level.gamerules;

/** The game rules of a server. */
public class GameRules {
	public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
	public static final GameRule<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = new GameRule<>("max_snow_accumulation_height", 1);

	public <T> T get(GameRule<T> rule) {
		return rule.defaultValue();
	}
}
