// Stand-in for Minecraft (PatrolSpawner): spawns pillager patrols; inert here.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.CustomSpawner;

/** Pillager patrols. */
public class PatrolSpawner implements CustomSpawner {
}
