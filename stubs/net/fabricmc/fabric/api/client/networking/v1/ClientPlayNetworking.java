// Stand-in for Fabric API (client play networking): receivers for clientbound payloads, sends to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalPlayConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
	private ClientPlayNetworking() {}

	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void registerGlobalReceiver(final CustomPacketPayload.Type<T> type,
			final PlayPayloadHandler<T> handler) {
		LocalPlayConnection.registerClientReceiver(type.id(), payload -> handler.receive((T) payload, Minecraft::getInstance));
	}

	/** The connected server has a receiver for this payload type. */
	public static boolean canSend(final CustomPacketPayload.Type<?> type) {
		return LocalPlayConnection.canSendToServer(type);
	}

	public static void send(final CustomPacketPayload payload) {
		LocalPlayConnection.sendToServer(payload);
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	/** What a receiver is handed with the payload. */
	@FunctionalInterface
	public interface Context {
		Minecraft client();
	}
}
