// Stand-in for Minecraft (StructureTemplatePool): jigsaw template pools; only the projection kind here.
package net.minecraft.world.level.levelgen.structure.pools;

/** A jigsaw template pool. */
public class StructureTemplatePool {
	/** Whether pieces keep their shape or follow the terrain. */
	public enum Projection {
		RIGID,
		TERRAIN_MATCHING
	}
}
