// Stand-in for Minecraft (PacketProcessor): the queue that runs packets on the game thread; inert here.
package net.minecraft.network;

/** Runs received packets on its thread. */
public class PacketProcessor {
}
