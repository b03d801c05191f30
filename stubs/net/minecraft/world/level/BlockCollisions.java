// Stand-in for Minecraft (BlockCollisions): iterates the block shapes a box collides with; inert here.
package net.minecraft.world.level;

import org.jspecify.annotations.Nullable;

/** The block collisions of a box. */
public class BlockCollisions<T> {
	private final CollisionGetter collisionGetter;

	public BlockCollisions(CollisionGetter collisionGetter) {
		this.collisionGetter = collisionGetter;
	}

	private @Nullable BlockGetter getChunk(int chunkX, int chunkZ) {
		return this.collisionGetter;
	}
}
