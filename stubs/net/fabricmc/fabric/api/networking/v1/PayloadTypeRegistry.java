// Stand-in for Fabric API (payload type registry): the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {
	<T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

	/** Payloads the server sends to clients during play. */
	static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() {
		return PayloadTypeRegistryImpl.CLIENTBOUND_PLAY;
	}

	/** Payloads clients send to the server during play. */
	static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() {
		return PayloadTypeRegistryImpl.SERVERBOUND_PLAY;
	}
}
