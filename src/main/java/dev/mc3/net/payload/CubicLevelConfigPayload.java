/*
 * Pairs a dimension identifier with a vertical view distance, written as an identifier followed by
 * a VarInt and read back in that same order.
 */
package dev.mc3.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Names a dimension the server runs as a cubic world, with the vertical view distance it streams.
 */
public record CubicLevelConfigPayload(
	Identifier dimension,
	int verticalViewDistance
) implements CustomPacketPayload {

	public static final Type<CubicLevelConfigPayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cubic_level"));
	public static final StreamCodec<FriendlyByteBuf, CubicLevelConfigPayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeIdentifier(payload.dimension());
				// A VarInt, so distances below 128 take one byte; the reader must take the
				// identifier first.
				buffer.writeVarInt(payload.verticalViewDistance());
			},
			buffer -> new CubicLevelConfigPayload(buffer.readIdentifier(), buffer.readVarInt())
		);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
