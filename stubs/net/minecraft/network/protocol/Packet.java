// Stand-in for Minecraft (Packet): a message of a protocol, handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A packet for listeners of type {@code T}. */
public interface Packet<T extends PacketListener> {
}
