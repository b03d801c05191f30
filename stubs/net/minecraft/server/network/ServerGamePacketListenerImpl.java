// Stand-in for Minecraft (server play listener): the server's end of a player's play connection.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;

	public ServerGamePacketListenerImpl(final ServerPlayer player) {
		this.player = player;
	}
}
