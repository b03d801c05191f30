// Stand-in for Fabric API (server play networking): receivers for serverbound payloads, sends to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalPlayConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private ServerPlayNetworking() {}

	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void registerGlobalReceiver(final CustomPacketPayload.Type<T> type,
			final PlayPayloadHandler<T> handler) {
		LocalPlayConnection.registerServerReceiver(type.id(), (payload, player) -> handler.receive((T) payload, () -> player));
	}

	/** The player's client has a receiver for this payload type. */
	public static boolean canSend(final ServerPlayer player, final CustomPacketPayload.Type<?> type) {
		return LocalPlayConnection.canSendToClient(player, type);
	}

	public static void send(final ServerPlayer player, final CustomPacketPayload payload) {
		LocalPlayConnection.sendToClient(player, payload);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/** What a receiver is handed with the payload. */
	@FunctionalInterface
	public interface Context {
		/** The player whose client sent the payload. */
		ServerPlayer player();
	}
}
