// Stand-in for Fabric API (server level events): a level loaded into or unloaded from the server.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {
	private ServerLevelEvents() {}

	public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class,
			callbacks -> (server, level) -> {
				for (Load callback : callbacks) callback.onLevelLoad(server, level);
			});

	public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class,
			callbacks -> (server, level) -> {
				for (Unload callback : callbacks) callback.onLevelUnload(server, level);
			});

	@FunctionalInterface
	public interface Load {
		void onLevelLoad(MinecraftServer server, ServerLevel level);
	}

	@FunctionalInterface
	public interface Unload {
		void onLevelUnload(MinecraftServer server, ServerLevel level);
	}
}
