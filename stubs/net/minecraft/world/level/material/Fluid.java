// Stand-in for Minecraft (fluid): a fluid kind with its default state.
package net.minecraft.world.level.material;

public abstract class Fluid {
	private final FluidState defaultFluidState = new FluidState(this);

	public final FluidState defaultFluidState() {
		return this.defaultFluidState;
	}
}
