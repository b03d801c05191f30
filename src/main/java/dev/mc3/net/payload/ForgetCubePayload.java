/*
 * Wraps one cube position for the client to drop. The codec delegates entirely to CubePos write
 * and read, so the wire form is just that position.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells the client to drop one Cube that left the player's view.
 */
public record ForgetCubePayload(CubePos cubePos) implements CustomPacketPayload {

	public static final Type<ForgetCubePayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "forget_cube"));
	public static final StreamCodec<FriendlyByteBuf, ForgetCubePayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> payload.cubePos().write(buffer),
			buffer -> new ForgetCubePayload(CubePos.read(buffer))
		);

	public ForgetCubePayload {
		// Checked at construction, so the encoder never calls write on null and a decoded payload
		// passes the same check.
		Objects.requireNonNull(cubePos, "cubePos");
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
