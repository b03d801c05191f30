/*
 * Carries a list of cube positions from the client to the server and moves it over the network.
 * The codec writes a VarInt count and then each position. Decoding checks the count against
 * MAX_CUBES before it allocates. The compact constructor checks it again and keeps an unmodifiable
 * copy, so built and decoded payloads both hold 0 to 256 entries.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Serverbound: Cubes of the player's view that the client still lacks, at most {@value #MAX_CUBES}.
 */
public record CubeResyncRequestPayload(List<CubePos> cubes) implements CustomPacketPayload {

	/**
	 * Cap enforced by requireCount on construction and on decode; a list of 257 cubes throws
	 * IllegalArgumentException.
	 */
	public static final int MAX_CUBES = 256;
	public static final Type<CubeResyncRequestPayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_resync_request"));
	public static final StreamCodec<FriendlyByteBuf, CubeResyncRequestPayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> {
				// The count goes first so decode knows how many positions follow; this order must
				// match decode.
				buffer.writeVarInt(payload.cubes().size());
				for (final CubePos cube : payload.cubes()) {
					cube.write(buffer);
				}
			},
			CubeResyncRequestPayload::decode
		);

	public CubeResyncRequestPayload {
		requireCount(cubes.size());
		// Copied after the count check, so later changes to the caller's list do not reach the
		// payload; List.copyOf also rejects null elements.
		cubes = List.copyOf(cubes);
	}

	private static CubeResyncRequestPayload decode(final FriendlyByteBuf buffer) {
		// Checked before reading, so a client cannot make the server allocate for a huge count.
		final int count = requireCount(buffer.readVarInt());
		final List<CubePos> cubes = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			cubes.add(CubePos.read(buffer));
		}
		return new CubeResyncRequestPayload(cubes);
	}

	private static int requireCount(final int count) {
		// Negative counts are refused too, since a VarInt can decode to a negative int.
		if (count < 0 || count > MAX_CUBES) {
			throw new IllegalArgumentException("Cube resync request must list 0.." + MAX_CUBES + " cubes, got " + count);
		}
		return count;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
