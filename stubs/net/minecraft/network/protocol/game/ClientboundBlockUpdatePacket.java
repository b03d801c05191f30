// Stand-in for Minecraft (ClientboundBlockUpdatePacket): one block's new state; inert here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
}
