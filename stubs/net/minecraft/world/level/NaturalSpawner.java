// Stand-in for Minecraft (NaturalSpawner): natural mob spawning.
package net.minecraft.world.level;

/** Spawns mobs around players. */
public final class NaturalSpawner {
	private NaturalSpawner() {
	}
}
