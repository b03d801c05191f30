// Stand-in for Minecraft (BaseRailBlock): the base of rail blocks.
package net.minecraft.world.level.block;

/** A rail. */
public abstract class BaseRailBlock extends Block {
	protected BaseRailBlock(Properties properties) {
		super(properties);
	}
}
