// Stand-in for Minecraft (ChunkStatusUpdateListener): told when a chunk's full status changes; inert here.
package net.minecraft.world.level.entity;

public interface ChunkStatusUpdateListener {
}
