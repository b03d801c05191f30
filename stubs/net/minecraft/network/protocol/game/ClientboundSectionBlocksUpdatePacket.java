// Stand-in for Minecraft (ClientboundSectionBlocksUpdatePacket): block changes in one section; inert here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
}
