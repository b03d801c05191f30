// Stand-in for Minecraft (block behaviour): the properties a block is built from.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(final Properties properties) {
		this.properties = properties;
	}

	protected FluidState getFluidState(final BlockState state) {
		return Fluids.EMPTY.defaultFluidState();
	}

	/** Light, occlusion and air-ness of a block. */
	public static class Properties {
		int lightEmission;
		boolean canOcclude = true;
		boolean isAir;

		public static Properties of() {
			return new Properties();
		}

		/**
		 * One level for every state; Minecraft's takes a function of the block state.
		 */
		public Properties lightLevel(final int lightEmission) {
			this.lightEmission = lightEmission;
			return this;
		}

		public Properties noOcclusion() {
			this.canOcclude = false;
			return this;
		}

		public Properties air() {
			this.isAir = true;
			return noOcclusion();
		}
	}
}
