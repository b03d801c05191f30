// Stand-in for Minecraft (WorldBorder): a level's world border; inert here.
package net.minecraft.world.level.border;

/** World border. */
public class WorldBorder {
}
