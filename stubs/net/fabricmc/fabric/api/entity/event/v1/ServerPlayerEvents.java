// Stand-in for Fabric API (server player events): a player respawned into a new player object.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
	private ServerPlayerEvents() {}

	public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class,
			callbacks -> (oldPlayer, newPlayer, alive) -> {
				for (AfterRespawn callback : callbacks) callback.afterRespawn(oldPlayer, newPlayer, alive);
			});

	@FunctionalInterface
	public interface AfterRespawn {
		/** {@code alive} when the player left the End alive rather than died. */
		void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
	}
}
