// Stand-in for Minecraft (SpawnPlacementType): where a mob type may spawn.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

import org.jspecify.annotations.Nullable;

/** A spawn position rule. */
@FunctionalInterface
public interface SpawnPlacementType {
	boolean isSpawnPositionOk(LevelReader level, BlockPos pos, @Nullable EntityType<?> type);
}
