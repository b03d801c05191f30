// Stand-in for Minecraft (server player): a player connected to the server.
package net.minecraft.server.level;

public class ServerPlayer {
}
