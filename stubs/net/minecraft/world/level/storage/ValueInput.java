// Stand-in for Minecraft (ValueInput): saved values read by a block entity.
package net.minecraft.world.level.storage;

/** Read access to saved values. */
public interface ValueInput {
}
