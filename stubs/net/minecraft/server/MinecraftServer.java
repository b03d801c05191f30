// Stand-in for Minecraft (MinecraftServer): the game server; inert here.
package net.minecraft.server;

/** The running server. */
public abstract class MinecraftServer {
}
