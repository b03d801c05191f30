// Stand-in for Minecraft (fluids): no fluid and water.
package net.minecraft.world.level.material;

public final class Fluids {
	public static final Fluid EMPTY = new Fluid() { };
	public static final Fluid WATER = new Fluid() { };
	public static final Fluid LAVA = new Fluid() { };

	private Fluids() {
	}
}
