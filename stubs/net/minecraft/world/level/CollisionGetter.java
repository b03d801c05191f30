// Stand-in for Minecraft (CollisionGetter): block reads for collisions.
package net.minecraft.world.level;

/** A block view for collision checks. */
public interface CollisionGetter extends BlockGetter {
}
