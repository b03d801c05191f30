// Stand-in for Minecraft (ClientboundChunkBatchFinishedPacket): closes a batch with its size.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** End of a chunk batch of {@code batchSize} chunks. */
public record ClientboundChunkBatchFinishedPacket(int batchSize) implements Packet<ClientGamePacketListener> {
}
