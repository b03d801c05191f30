// Stand-in for Minecraft (LevelData): a level's saved properties; inert here.
package net.minecraft.world.level.storage;

/** Level properties. */
public interface LevelData {
}
