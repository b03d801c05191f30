// Stand-in for Minecraft (UpgradeData): pending upgrades of an old chunk; inert here.
package net.minecraft.world.level.chunk;

/** Chunk upgrade data; only the empty one exists. */
public class UpgradeData {
	public static final UpgradeData EMPTY = new UpgradeData();

	private UpgradeData() {
	}
}
