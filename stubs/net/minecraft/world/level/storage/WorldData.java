// Stand-in for Minecraft (world data): a save's world-wide settings.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
	/** The world's seed and generation switches. */
	WorldOptions worldGenOptions();
}
