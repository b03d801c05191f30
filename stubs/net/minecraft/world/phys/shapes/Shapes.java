// Stand-in for Minecraft (shape helpers): the empty and full-cube shapes and face occlusion between them.
package net.minecraft.world.phys.shapes;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape() { };
	private static final VoxelShape BLOCK = new VoxelShape() { };

	private Shapes() {
	}

	public static VoxelShape empty() {
		return EMPTY;
	}

	public static VoxelShape block() {
		return BLOCK;
	}

	/** Whether two touching faces together cover the whole face between them. */
	public static boolean faceShapeOccludes(final VoxelShape first, final VoxelShape second) {
		return first == BLOCK || second == BLOCK;
	}
}
