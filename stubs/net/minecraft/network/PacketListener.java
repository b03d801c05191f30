// Stand-in for Minecraft (PacketListener): handles the packets of one protocol side.
package net.minecraft.network;

/** A receiver of packets. */
public interface PacketListener {
}
