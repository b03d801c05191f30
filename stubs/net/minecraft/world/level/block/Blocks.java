// Stand-in for Minecraft (blocks): air, a few solids and water, registered with their state ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
	public static final Block AIR = register("air", new Block(Properties.of().air()));
	public static final Block STONE = register("stone", new Block(Properties.of()));
	public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().lightLevel(15)));
	public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noOcclusion()));
	public static final Block VOID_AIR = register("void_air", new Block(Properties.of().air()));
	public static final Block ICE = register("ice", new Block(Properties.of()));
	public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().noOcclusion()));
	public static final Block NETHER_BRICKS = register("nether_bricks", new Block(Properties.of()));
	public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noOcclusion().lightLevel(15)));

	private Blocks() {
	}

	private static Block register(final String name, final Block block) {
		Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
		// Each block's one state takes the next state id in declaration order. The game registers
		// every state of every block, so its ids differ.
		Block.BLOCK_STATE_REGISTRY.add(block.defaultBlockState());
		return block;
	}
}
