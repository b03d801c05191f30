// Stand-in for Minecraft (MobSpawnSettings): the mobs a biome spawns.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

/** Spawn settings. */
public final class MobSpawnSettings {
	private MobSpawnSettings() {
	}

	/** A mob type with its group size. */
	public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
	}
}
