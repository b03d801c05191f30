// Stand-in for Minecraft (fluid state): the fluid at a position.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
	private final Fluid owner;

	FluidState(final Fluid owner) {
		this.owner = owner;
	}

	public Fluid getType() {
		return this.owner;
	}

	public boolean isEmpty() {
		return this.owner == Fluids.EMPTY;
	}

	/** The block that stands for this fluid on its own: air, water or lava. */
	public BlockState createLegacyBlock() {
		return (this.owner == Fluids.WATER ? Blocks.WATER : this.owner == Fluids.LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
	}
}
