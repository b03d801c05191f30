// Stand-in for Minecraft (CustomSpawner): a spawner run each level tick.
package net.minecraft.world.level;

/** A level's extra spawner. */
public interface CustomSpawner {
}
