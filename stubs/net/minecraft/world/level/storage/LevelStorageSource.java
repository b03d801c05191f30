// Stand-in for Minecraft (LevelStorageSource): the saves folder; inert here.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
	/** An open world folder. */
	public class LevelStorageAccess {
	}
}
