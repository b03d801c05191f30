// Stand-in for Minecraft (ClientboundChunkBatchStartPacket): opens a batch of chunks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Start of a chunk batch. */
public final class ClientboundChunkBatchStartPacket implements Packet<ClientGamePacketListener> {
	public static final ClientboundChunkBatchStartPacket INSTANCE = new ClientboundChunkBatchStartPacket();

	private ClientboundChunkBatchStartPacket() {
	}
}
