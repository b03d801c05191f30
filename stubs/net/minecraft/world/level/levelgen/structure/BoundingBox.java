// Stand-in for Minecraft (BoundingBox): an inclusive integer block box.
package net.minecraft.world.level.levelgen.structure;

/** Block box with inclusive corners. */
public class BoundingBox {
	private final int minX;
	private final int minY;
	private final int minZ;
	private final int maxX;
	private final int maxY;
	private final int maxZ;

	public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		// There is no check on the corners here, while Minecraft, given a max below its min, logs
		// an error and swaps them.
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
	}

	public int minX() {
		return this.minX;
	}

	public int minY() {
		return this.minY;
	}

	public int minZ() {
		return this.minZ;
	}

	public int maxX() {
		return this.maxX;
	}

	public int maxY() {
		return this.maxY;
	}

	public int maxZ() {
		return this.maxZ;
	}

	public int getXSpan() {
		return this.maxX - this.minX + 1;
	}

	public int getYSpan() {
		return this.maxY - this.minY + 1;
	}

	public int getZSpan() {
		return this.maxZ - this.minZ + 1;
	}

	/** This box offset by the given amounts. */
	public boolean isInside(net.minecraft.core.Vec3i pos) {
		return pos.getX() >= this.minX && pos.getX() <= this.maxX && pos.getZ() >= this.minZ && pos.getZ() <= this.maxZ
				&& pos.getY() >= this.minY && pos.getY() <= this.maxY;
	}

	public boolean intersects(BoundingBox other) {
		return this.maxX >= other.minX && this.minX <= other.maxX && this.maxZ >= other.minZ && this.minZ <= other.maxZ
				&& this.maxY >= other.minY && this.minY <= other.maxY;
	}

	public BoundingBox moved(int x, int y, int z) {
		return new BoundingBox(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
	}
}
