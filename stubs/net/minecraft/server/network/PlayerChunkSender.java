// Stand-in for Minecraft (player chunk sender): paces the chunk batches sent to one player.
package net.minecraft.server.network;

public class PlayerChunkSender {
}
