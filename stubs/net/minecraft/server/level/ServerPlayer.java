// Stand-in for Minecraft (server player): a connected player in a server level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	private final ServerLevel level;
	private final GameProfile gameProfile;
	private final int requestedViewDistance;
	/** The player's play connection, set when the player list places the player. */
	public ServerGamePacketListenerImpl connection;

	public ServerPlayer(final ServerLevel level, final GameProfile gameProfile, final int requestedViewDistance) {
		this.level = level;
		this.gameProfile = gameProfile;
		this.requestedViewDistance = requestedViewDistance;
	}

	public ServerLevel level() {
		return this.level;
	}

	public UUID getUUID() {
		return this.gameProfile.id();
	}

	public GameProfile getGameProfile() {
		return this.gameProfile;
	}

	/** The view distance the player's client asked for, in chunks. */
	public int requestedViewDistance() {
		return this.requestedViewDistance;
	}
}
