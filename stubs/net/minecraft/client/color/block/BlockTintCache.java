// Stand-in for Minecraft (block tint cache): cached biome tints of one colour resolver; the stand-in caches none.
package net.minecraft.client.color.block;

public class BlockTintCache {
	/** Drops the column's cached tints: there are none to drop. */
	public void invalidateForChunk(final int chunkX, final int chunkZ) {
	}
}
