// Stand-in for Minecraft (server player): a connected player in a server level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.CubeTrackedPlayer;
import dev.mc3.server.CubeTrackingView;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;

// as MC³'s ServerPlayerMixin adds at run time
public class ServerPlayer extends Player implements CubeTrackedPlayer {
	private final ServerLevel level;
	private final GameProfile gameProfile;
	private final int requestedViewDistance;
	/** The player's play connection, set when the player list places the player. */
	public ServerGamePacketListenerImpl connection;

	private CubeTrackingView mc3$cubeTrackingView;
	private CubePos mc3$lastCubeCenter;
	private ResourceKey<Level> mc3$lastCubeDimension;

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

	@Override
	public CubeTrackingView mc3$getCubeTrackingView() {
		return this.mc3$cubeTrackingView;
	}

	@Override
	public void mc3$setCubeTrackingView(final CubeTrackingView view) {
		this.mc3$cubeTrackingView = view;
	}

	@Override
	public CubePos mc3$getLastCubeCenter() {
		return this.mc3$lastCubeCenter;
	}

	@Override
	public void mc3$setLastCubeCenter(final CubePos center) {
		this.mc3$lastCubeCenter = center;
	}

	@Override
	public ResourceKey<Level> mc3$getLastCubeDimension() {
		return this.mc3$lastCubeDimension;
	}

	@Override
	public void mc3$setLastCubeDimension(final ResourceKey<Level> dimension) {
		this.mc3$lastCubeDimension = dimension;
	}
}
