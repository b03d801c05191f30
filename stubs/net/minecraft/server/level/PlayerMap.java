// Stand-in for Minecraft (player map): the players a chunk map tracks.
package net.minecraft.server.level;

import java.util.Set;

public abstract class PlayerMap {
	public abstract Set<ServerPlayer> getAllPlayers();
}
