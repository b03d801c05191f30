// Stand-in for Minecraft (EntitySpawnReason): why an entity is spawned.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
	NATURAL,
	EVENT
}
