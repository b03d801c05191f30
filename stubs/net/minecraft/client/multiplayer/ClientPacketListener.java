// Stand-in for Minecraft (client packet listener): the client's end of its play connection; MC³ reads nothing from it.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientPacketListener implements ClientGamePacketListener {
}
