// Stand-in for Minecraft (DifficultyInstance): the local difficulty at a position; inert here.
package net.minecraft.world;

/** Local difficulty. */
public class DifficultyInstance {
}
