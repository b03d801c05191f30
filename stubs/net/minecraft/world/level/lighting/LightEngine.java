// Stand-in for Minecraft (light engine): the light-occlusion shape of a block face.
package net.minecraft.world.level.lighting;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class LightEngine {
	/** The stand-in's blocks are full cubes or empty; full cubes stop light by their dampening, so no face shape occludes. */
	public static VoxelShape getOcclusionShape(final BlockState state, final Direction direction) {
		return Shapes.empty();
	}

	/** Whether light must be recomputed when a block changes between these states. */
	public static boolean hasDifferentLightProperties(final BlockState oldState, final BlockState newState) {
		// Minecraft's also compares shape-based light occlusion.
		return oldState != newState && (oldState.getLightDampening() != newState.getLightDampening()
				|| oldState.getLightEmission() != newState.getLightEmission());
	}
}
