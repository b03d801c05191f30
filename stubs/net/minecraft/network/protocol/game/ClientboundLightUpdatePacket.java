// Stand-in for Minecraft (ClientboundLightUpdatePacket): a chunk's light, by chunk coordinates.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
	private final int x;
	private final int z;

	public ClientboundLightUpdatePacket(int x, int z) {
		this.x = x;
		this.z = z;
	}

	public int getX() {
		return this.x;
	}

	public int getZ() {
		return this.z;
	}
}
