// Stand-in for Minecraft (BlockTags): tags of blocks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tag keys. */
public final class BlockTags {
	public static final TagKey<Block> LIGHTNING_RODS = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("lightning_rods"));

	private BlockTags() {
	}
}
