// Stand-in for Minecraft (chunk map): the server's chunk holders and their storage.
package net.minecraft.server.level;

public class ChunkMap {
}
