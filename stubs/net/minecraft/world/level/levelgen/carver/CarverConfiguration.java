// Stand-in for Minecraft (CarverConfiguration): the settings every carver has.
package net.minecraft.world.level.levelgen.carver;

/** A carver's start probability. */
public class CarverConfiguration {
	public final float probability;

	public CarverConfiguration(float probability) {
		this.probability = probability;
	}
}
