// Stand-in for Minecraft (PlacementModifier): turns a feature's position into the positions it places at.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A step of a feature's placement. */
public abstract class PlacementModifier {
	public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos origin);
}
