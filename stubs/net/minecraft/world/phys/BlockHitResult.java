// Stand-in for Minecraft (BlockHitResult): a ray hit on a block face.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The block and face a ray hit. */
public class BlockHitResult extends HitResult {
	private final BlockPos blockPos;
	private final Direction direction;

	public BlockHitResult(BlockPos blockPos, Direction direction) {
		this.blockPos = blockPos;
		this.direction = direction;
	}

	public BlockPos getBlockPos() {
		return this.blockPos;
	}

	public Direction getDirection() {
		return this.direction;
	}
}
