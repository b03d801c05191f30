// Stand-in for Minecraft (local player): the player this client controls, in its client level.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public LocalPlayer(final ClientLevel level) {
		this.setLevel(level);
	}
}
