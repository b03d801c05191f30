// Stand-in for Sodium (chunk render context): the block volume a section mesh is built from.
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class ChunkRenderContext {
	private final BoundingBox volume;

	public ChunkRenderContext(final BoundingBox volume) {
		this.volume = volume;
	}

	public BoundingBox getVolume() {
		return this.volume;
	}
}
