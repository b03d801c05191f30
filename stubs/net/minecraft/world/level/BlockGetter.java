// Stand-in for Minecraft (BlockGetter): reads blocks and block entities by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Block reads over a height range. */
public interface BlockGetter extends LevelHeightAccessor {
	@Nullable BlockEntity getBlockEntity(BlockPos pos);

	BlockState getBlockState(BlockPos pos);
}
