// Stand-in for Minecraft (server play listener): the server's end of a player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	/** Set again to the new player when a respawn returns. */
	public ServerPlayer player;
	/** The host's one player is connected in memory. */
	public final PlayerChunkSender chunkSender = new PlayerChunkSender(true);

	public ServerGamePacketListenerImpl(final ServerPlayer player) {
		this.player = player;
	}

	/** Vanilla packets have no client-side reader here; only custom payloads cross (Fabric's play networking). */
	public void send(final Packet<?> packet) {
	}

	/** Drops the player from the server. */
	public void disconnect(final Component reason) {
		System.out.println("MC³ host: " + this.player.getGameProfile().name() + " disconnected: " + reason.getString());
		this.player.level().getServer().getPlayerList().remove(this.player);
	}
}
