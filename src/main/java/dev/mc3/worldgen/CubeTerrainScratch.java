package dev.mc3.worldgen;

/** Marker for noise-stage terrain scratch chunks. */
public interface CubeTerrainScratch {
}
