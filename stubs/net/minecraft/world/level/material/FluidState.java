// Stand-in for Minecraft (fluid state): the fluid at a position.
package net.minecraft.world.level.material;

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
}
