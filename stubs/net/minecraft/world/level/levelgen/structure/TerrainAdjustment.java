// Stand-in for Minecraft (TerrainAdjustment): how terrain is shaped around a structure.
package net.minecraft.world.level.levelgen.structure;

/** Terrain adjustment of a structure piece. */
public enum TerrainAdjustment {
	NONE,
	BURY,
	BEARD_THIN,
	BEARD_BOX,
	ENCAPSULATE
}
