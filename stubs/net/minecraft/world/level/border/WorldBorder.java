// Stand-in for Minecraft (WorldBorder): a level's world border, centred on 0, 0 at its default size.
package net.minecraft.world.level.border;

/** World border. */
public class WorldBorder {
	/** The default size of a border, in blocks. */
	private final double size = 5.9999968E7;
	private final double centerX = 0.0;
	private final double centerZ = 0.0;

	public double getMinX() {
		return this.centerX - this.size / 2.0;
	}

	public double getMaxX() {
		return this.centerX + this.size / 2.0;
	}

	public double getMinZ() {
		return this.centerZ - this.size / 2.0;
	}

	public double getMaxZ() {
		return this.centerZ + this.size / 2.0;
	}
}
