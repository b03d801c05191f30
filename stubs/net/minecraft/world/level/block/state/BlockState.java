// Stand-in for Minecraft (block state): the one state of a stand-in block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public class BlockState {
	private final Block owner;

	public BlockState(final Block owner) {
		this.owner = owner;
	}

	public Block getBlock() {
		return this.owner;
	}

	public boolean isAir() {
		return this.owner.properties.isAir;
	}

	public int getLightEmission() {
		return this.owner.properties.lightEmission;
	}

	public boolean canOcclude() {
		return this.owner.properties.canOcclude;
	}

	/** Opaque blocks stop light fully; others let it pass. */
	public int getLightDampening() {
		return canOcclude() ? 15 : 0;
	}

	public boolean hasBlockEntity() {
		return this.owner instanceof EntityBlock;
	}

	/** Where a placed block asks for post-processing; no stand-in block does. */
	public @Nullable BlockPos getPostProcessPos(final BlockGetter level, final BlockPos pos) {
		return null;
	}

	public FluidState getFluidState() {
		return this.owner.getFluidState(this);
	}

	@Override
	public String toString() {
		return this.owner.toString();
	}
}
