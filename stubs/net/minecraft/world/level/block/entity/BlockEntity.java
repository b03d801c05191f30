// Stand-in for Minecraft (BlockEntity): the extra data of a block at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A block entity at a fixed position. */
public abstract class BlockEntity {
	private final BlockPos worldPosition;

	protected BlockEntity(BlockPos pos, BlockState state) {
		this.worldPosition = pos.immutable();
	}

	/** Loads a saved block entity; the stand-in registers no block entity types, so none loads. */
	public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
		return null;
	}

	public BlockPos getBlockPos() {
		return this.worldPosition;
	}
}
