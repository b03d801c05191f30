// Stand-in for Minecraft (ChunkSkyLightSources): a chunk's lowest sky-lit Y per column; the stand-in tracks none.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.BlockGetter;

public class ChunkSkyLightSources {
	/** Updates the column after a block change; true when its source moved, never here. */
	public boolean update(BlockGetter level, int x, int y, int z) {
		return false;
	}
}
