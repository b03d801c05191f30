// Stand-in for Minecraft (PhantomSpawner): spawns phantoms; inert here.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.CustomSpawner;

/** Phantoms. */
public class PhantomSpawner implements CustomSpawner {
}
