// Stand-in for Minecraft (direction): the six axis directions with their unit steps.
package net.minecraft.core;

public enum Direction {
	DOWN(0, -1, 0),
	UP(0, 1, 0),
	NORTH(0, 0, -1),
	SOUTH(0, 0, 1),
	WEST(-1, 0, 0),
	EAST(1, 0, 0);

	private final int stepX;
	private final int stepY;
	private final int stepZ;

	Direction(final int stepX, final int stepY, final int stepZ) {
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
	}

	public int getStepX() {
		return this.stepX;
	}

	public int getStepY() {
		return this.stepY;
	}

	public int getStepZ() {
		return this.stepZ;
	}

	public Direction getOpposite() {
		return values()[ordinal() ^ 1];
	}
}
