// Stand-in for Minecraft (player list): the server's connected players and its view distance.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.jspecify.annotations.Nullable;

public class PlayerList {
	private final MinecraftServer server;
	private final int viewDistance;
	private final List<ServerPlayer> players = new ArrayList<>();

	public PlayerList(final MinecraftServer server, final int viewDistance) {
		this.server = server;
		this.viewDistance = viewDistance;
	}

	/** Gives the player its connection and puts it in the list and in its level. */
	public void placeNewPlayer(final ServerPlayer player) {
		// Minecraft also sends join packets and announces the player; this stub does neither.
		player.connection = new ServerGamePacketListenerImpl(player);
		this.players.add(player);
		player.level().players().add(player);
	}

	public void remove(final ServerPlayer player) {
		this.players.remove(player);
		player.level().players().remove(player);
	}

	public List<ServerPlayer> getPlayers() {
		return this.players;
	}

	public @Nullable ServerPlayer getPlayer(final UUID id) {
		for (final ServerPlayer player : this.players) {
			if (player.getUUID().equals(id)) {
				return player;
			}
		}
		return null;
	}

	/** The server's view distance, in chunks. */
	public int getViewDistance() {
		return this.viewDistance;
	}
}
