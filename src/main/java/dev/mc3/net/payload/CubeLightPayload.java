/*
 * Sends a cube position followed by the sky array and then the block array, each written by
 * CubeWithLightPayload.writeLight and read by readLight. Java evaluates the constructor's
 * arguments left to right, so sky is read before block, in the order they were written.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Legacy light update for one Cube: optional 2,048-byte nibble arrays, null when absent.
 */
public record CubeLightPayload(
	CubePos cubePos,
	byte @Nullable [] skyLight,
	byte @Nullable [] blockLight
) implements CustomPacketPayload {

	public static final Type<CubeLightPayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_light"));
	public static final StreamCodec<FriendlyByteBuf, CubeLightPayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> {
				payload.cubePos().write(buffer);
				CubeWithLightPayload.writeLight(buffer, payload.skyLight());
				CubeWithLightPayload.writeLight(buffer, payload.blockLight());
			},
			buffer -> new CubeLightPayload(CubePos.read(buffer),
				CubeWithLightPayload.readLight(buffer), CubeWithLightPayload.readLight(buffer))
		);

	public CubeLightPayload {
		// Only the position is required; either light array may be null, and the legacy encoders
		// handle that.
		Objects.requireNonNull(cubePos, "cubePos");
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
