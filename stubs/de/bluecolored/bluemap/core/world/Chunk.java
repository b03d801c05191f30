// Stand-in for BlueMap (chunk): the blocks, light and heights BlueMap reads from one column.
package de.bluecolored.bluemap.core.world;

public interface Chunk {
	boolean isGenerated();

	boolean hasLightData();

	BlockState getBlockState(int x, int y, int z);

	LightData getLightData(int x, int y, int z, LightData target);

	int getMinY(int x, int z);

	int getMaxY(int x, int z);

	boolean hasWorldSurfaceHeights();

	int getWorldSurfaceY(int x, int z);
}
