// Stand-in for Minecraft (voxel shape): a block's solid volume, here only empty or the full cube.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
	protected VoxelShape() {
	}

	public boolean isEmpty() {
		return this == Shapes.empty();
	}
}
