/*
 * Sends a cube position followed by the sky layer and then the block layer, each written and read
 * by CompactLightLayer. Arguments are evaluated left to right, which keeps the read order the same
 * as the write order. toLegacyPayload turns both layers into the older byte-array payload.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Both light layers of one Cube in compact form.
 */
public record CubeLightV2Payload(
	CubePos cubePos,
	CompactLightLayer skyLight,
	CompactLightLayer blockLight
) implements CustomPacketPayload {

	public static final Type<CubeLightV2Payload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_light_v2"));
	public static final StreamCodec<FriendlyByteBuf, CubeLightV2Payload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> {
				payload.cubePos().write(buffer);
				payload.skyLight().write(buffer);
				payload.blockLight().write(buffer);
			},
			buffer -> new CubeLightV2Payload(CubePos.read(buffer),
				CompactLightLayer.read(buffer), CompactLightLayer.read(buffer))
		);

	/**
	 * All three parts are required here, unlike CubeLightPayload, where either layer may be null.
	 */
	public CubeLightV2Payload {
		Objects.requireNonNull(cubePos, "cubePos");
		Objects.requireNonNull(skyLight, "skyLight");
		Objects.requireNonNull(blockLight, "blockLight");
	}

	/** The same layers for clients without compact light. */
	public CubeLightPayload toLegacyPayload() {
		// Each layer is converted on its own with toLegacyBytes, and the position is passed
		// through unchanged.
		return new CubeLightPayload(cubePos, skyLight.toLegacyBytes(), blockLight.toLegacyBytes());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
