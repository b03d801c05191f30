// Stand-in for Minecraft (distance manager): a level's chunk tickets and their propagated levels.
package net.minecraft.server.level;

public abstract class DistanceManager {
}
