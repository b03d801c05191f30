// Stand-in for Minecraft (EntityBlock): a block that has a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEventListener;

import org.jspecify.annotations.Nullable;

/** Creates the block entity of its block. */
public interface EntityBlock {
	@Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state);

	default <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return null;
	}

	default <T extends BlockEntity> @Nullable GameEventListener getListener(ServerLevel level, T blockEntity) {
		return null;
	}
}
