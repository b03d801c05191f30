// Stand-in for Minecraft (PacketUtils): moves packet handling to the game thread; inert here (one thread).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketProcessor;

public final class PacketUtils {
	private PacketUtils() {
	}

	/** In the stand-in, packets are already handled on the game thread. */
	public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, PacketProcessor processor) {
	}
}
