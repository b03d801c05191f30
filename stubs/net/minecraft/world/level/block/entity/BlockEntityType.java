// Stand-in for Minecraft (BlockEntityType): a registered kind of block entity, with the blocks that may hold it.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A block entity kind. */
public class BlockEntityType<T extends BlockEntity> {
	private final BlockEntitySupplier<? extends T> factory;
	private final Set<Block> validBlocks;

	public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
		this.factory = factory;
		this.validBlocks = validBlocks;
	}

	public @Nullable T create(BlockPos pos, BlockState state) {
		return this.factory.create(pos, state);
	}

	public boolean isValid(BlockState state) {
		return this.validBlocks.contains(state.getBlock());
	}

	/** Makes the block entity of a block. */
	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> {
		T create(BlockPos pos, BlockState state);
	}
}
