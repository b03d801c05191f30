// Stand-in for Fabric API (server play connection events): a player's connection ready to play, and its end.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
	private ServerPlayConnectionEvents() {}

	public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
			callbacks -> (handler, sender, server) -> {
				for (Join callback : callbacks) callback.onPlayReady(handler, sender, server);
			});

	public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
			callbacks -> (handler, server) -> {
				for (Disconnect callback : callbacks) callback.onPlayDisconnect(handler, server);
			});

	@FunctionalInterface
	public interface Join {
		void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
	}

	@FunctionalInterface
	public interface Disconnect {
		void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
	}
}
