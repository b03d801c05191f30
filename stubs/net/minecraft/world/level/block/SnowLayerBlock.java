// Stand-in for Minecraft (SnowLayerBlock): snow of 1 to 8 layers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A snow layer block. */
public class SnowLayerBlock extends Block {
	public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

	public SnowLayerBlock(Properties properties) {
		super(properties);
	}
}
