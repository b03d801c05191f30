// Stand-in for Fabric API (play networking): the one in-process connection between the server's local
// player and the client; payloads cross it through their registered codecs.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class LocalPlayConnection {
	private static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_RECEIVERS =
			new ConcurrentHashMap<>();
	private static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();
	private static volatile @Nullable ServerPlayer player;

	private LocalPlayConnection() {}

	/** Joins the server-side player to the in-process client. */
	public static void connect(final ServerPlayer localPlayer) {
		player = localPlayer;
	}

	public static void disconnect() {
		player = null;
	}

	public static void registerServerReceiver(final Identifier id, final BiConsumer<CustomPacketPayload, ServerPlayer> receiver) {
		SERVER_RECEIVERS.put(id, receiver);
	}

	public static void registerClientReceiver(final Identifier id, final Consumer<CustomPacketPayload> receiver) {
		CLIENT_RECEIVERS.put(id, receiver);
	}

	/** The client of this player listens on the channel. */
	public static boolean canSendToClient(final ServerPlayer target, final CustomPacketPayload.Type<?> type) {
		return target == player && CLIENT_RECEIVERS.containsKey(type.id());
	}

	/** A client is connected and the server listens on the channel. */
	public static boolean canSendToServer(final CustomPacketPayload.Type<?> type) {
		return player != null && SERVER_RECEIVERS.containsKey(type.id());
	}

	/** Sends to the player's client; payloads for a player without the local client go nowhere. */
	public static void sendToClient(final ServerPlayer target, final CustomPacketPayload payload) {
		final CustomPacketPayload received = PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.transmit(payload);
		final Consumer<CustomPacketPayload> receiver = CLIENT_RECEIVERS.get(received.type().id());
		if (target == player && receiver != null) {
			receiver.accept(received);
		}
	}

	public static void sendToServer(final CustomPacketPayload payload) {
		final ServerPlayer sender = player;
		if (sender == null) {
			throw new IllegalStateException("Cannot send " + payload.type().id() + " while not connected");
		}
		final CustomPacketPayload received = PayloadTypeRegistryImpl.SERVERBOUND_PLAY.transmit(payload);
		final BiConsumer<CustomPacketPayload, ServerPlayer> receiver = SERVER_RECEIVERS.get(received.type().id());
		if (receiver != null) {
			receiver.accept(received, sender);
		}
	}
}
