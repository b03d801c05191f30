// Stand-in for Fabric API (payload type registry implementation): codecs by channel id; sends a payload over a buffer.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistryImpl implements PayloadTypeRegistry<FriendlyByteBuf> {
	public static final PayloadTypeRegistryImpl CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl("clientbound");
	public static final PayloadTypeRegistryImpl SERVERBOUND_PLAY = new PayloadTypeRegistryImpl("serverbound");

	private final String direction;
	private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
			new ConcurrentHashMap<>();

	private PayloadTypeRegistryImpl(final String direction) {
		this.direction = direction;
	}

	@Override
	public <T extends CustomPacketPayload> void register(final CustomPacketPayload.Type<T> type,
			final StreamCodec<? super FriendlyByteBuf, T> codec) {
		// A second codec for the same id replaces the first here, while Fabric API throws
		// IllegalArgumentException on a duplicate registration.
		this.codecs.put(type.id(), codec);
	}

	boolean has(final Identifier id) {
		return this.codecs.containsKey(id);
	}

	/** Encodes the payload with its type's codec and decodes the bytes as the receiving side does. */
	@SuppressWarnings("unchecked")
	CustomPacketPayload transmit(final CustomPacketPayload payload) {
		final Identifier id = payload.type().id();
		final StreamCodec<? super FriendlyByteBuf, CustomPacketPayload> codec =
				(StreamCodec<? super FriendlyByteBuf, CustomPacketPayload>) this.codecs.get(id);
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + id + " is not registered " + this.direction);
		}
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			codec.encode(buffer, payload);
			final CustomPacketPayload received = codec.decode(buffer);
			if (buffer.isReadable()) {
				throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
			}
			return received;
		} finally {
			buffer.release();
		}
	}
}
