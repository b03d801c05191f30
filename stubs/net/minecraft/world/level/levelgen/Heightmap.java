// Stand-in for Minecraft (heightmap): a column's highest block per X/Z of one kind.
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
