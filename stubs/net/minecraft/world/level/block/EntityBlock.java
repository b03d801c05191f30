// Stand-in for Minecraft (EntityBlock): a block that has a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Creates the block entity of its block. */
public interface EntityBlock {
	@Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
