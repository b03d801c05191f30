// Stand-in for Minecraft (Aquifer): the fluids filling generated caves.
package net.minecraft.world.level.levelgen;

/** Fluid levels of generated terrain. */
public interface Aquifer {
	static Aquifer createDisabled(FluidPicker fluidPicker) {
		return new Disabled(fluidPicker);
	}

	/** A fluid surface: the fluid below a level. */
	record FluidStatus(int fluidLevel, net.minecraft.world.level.block.state.BlockState fluidType) {
	}

	/** The fluid status at a position. */
	@FunctionalInterface
	interface FluidPicker {
		FluidStatus computeFluid(int x, int y, int z);
	}

	/** An aquifer that only follows its fluid picker. */
	record Disabled(FluidPicker fluidPicker) implements Aquifer {
	}
}
