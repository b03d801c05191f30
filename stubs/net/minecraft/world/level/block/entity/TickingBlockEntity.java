// Stand-in for Minecraft (TickingBlockEntity): a block entity's tick as the level runs it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** A ticker the level calls each tick until removed. */
public interface TickingBlockEntity {
	void tick();

	boolean isRemoved();

	BlockPos getPos();

	String getType();
}
