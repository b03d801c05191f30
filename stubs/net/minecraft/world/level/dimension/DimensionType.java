// Stand-in for Minecraft (dimension type): the fixed properties of a kind of dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
