// Stand-in for Minecraft (SpawnPlacementTypes): the spawn position rules.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

/** Spawn position rules. */
public final class SpawnPlacementTypes {
	/** On a solid block, with room for the mob's feet and head. */
	public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
			level.getBlockState(new BlockPos(pos.getX(), pos.getY() - 1, pos.getZ())).canOcclude()
					&& !level.getBlockState(pos).canOcclude()
					&& !level.getBlockState(new BlockPos(pos.getX(), pos.getY() + 1, pos.getZ())).canOcclude();

	private SpawnPlacementTypes() {
	}
}
