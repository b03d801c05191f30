// Stand-in for Minecraft (full chunk status): how far a loaded full chunk is processed.
package net.minecraft.server.level;

public enum FullChunkStatus {
	FULL,
	ENTITY_TICKING
}
