// Stand-in for Minecraft (ClientboundBlockEntityDataPacket): a block entity's data; inert here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
}
