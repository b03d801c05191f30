// Stand-in for Minecraft (LevelHeightAccessor): the vertical extent of a level or chunk.
package net.minecraft.world.level;

/** A Y range {@code [getMinY(), getMinY() + getHeight())}, split into 16-block sections. */
public interface LevelHeightAccessor {
	int getHeight();

	int getMinY();
}
