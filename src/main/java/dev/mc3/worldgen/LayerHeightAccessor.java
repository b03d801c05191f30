package dev.mc3.worldgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** A height accessor with a fixed minimum Y and height. */
public record LayerHeightAccessor(int minY, int height) implements LevelHeightAccessor {
  @Override public int getHeight() { return this.height; }
  @Override public int getMinY() { return this.minY; }
}
