// Stand-in for Minecraft (light chunk getter): the chunk source a light engine reads.
package net.minecraft.world.level.chunk;

public interface LightChunkGetter {
}
