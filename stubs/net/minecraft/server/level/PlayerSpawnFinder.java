// Stand-in for Minecraft (player spawn finder): searches a safe spawn position around the level's spawn.
package net.minecraft.server.level;

public abstract class PlayerSpawnFinder {
}
