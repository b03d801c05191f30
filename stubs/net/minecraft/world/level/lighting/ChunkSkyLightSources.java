// Stand-in for Minecraft (ChunkSkyLightSources): a chunk's lowest sky-lit Y per column; the stand-in's blocks never move it.
package net.minecraft.world.level.lighting;

import dev.mc3.mixin.client.ChunkSkyLightSourcesAccessor;

import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;

// as MC³'s ChunkSkyLightSourcesAccessor adds at run time
public class ChunkSkyLightSources implements ChunkSkyLightSourcesAccessor {
	/** Per column (x + z * 16), the lowest sky-lit Y less {@code minY}; 0 for none. */
	private final SimpleBitStorage heightmap;
	private final int minY;

	public ChunkSkyLightSources(final LevelHeightAccessor level) {
		this.minY = level.getMinY() - 1;
		this.heightmap = new SimpleBitStorage(256);
	}

	/** Updates the column after a block change; true when its source moved, never here. */
	public boolean update(BlockGetter level, int x, int y, int z) {
		// Always false and nothing changes here; Minecraft's moves the column's source.
		return false;
	}

	@Override
	public SimpleBitStorage mc3$getHeightmap() {
		return this.heightmap;
	}

	@Override
	public int mc3$getStorageMinY() {
		return this.minY;
	}
}
