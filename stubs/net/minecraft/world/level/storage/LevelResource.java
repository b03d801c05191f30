// Stand-in for Minecraft (level resource): a path inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
	/** The world folder itself. */
	public static final LevelResource ROOT = new LevelResource(".");
}
