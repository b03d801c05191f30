/*
 * Carries one Cube over "mc3:cube_with_light_v2", with both light layers as CompactLightLayer
 * values that encode themselves. toLegacyPayload turns it into a CubeWithLightPayload for clients
 * that do not support this form. The CODEC pairs write with decode, and the two must keep one
 * field order.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One full Cube: its serialized section, block entities and both light layers in compact form.
 */
public record CubeWithLightV2Payload(
	CubePos cubePos,
	byte[] sectionPayload,
	List<CubeBlockEntityData> blockEntities,
	CompactLightLayer skyLight,
	CompactLightLayer blockLight
) implements CustomPacketPayload {

	public static final Type<CubeWithLightV2Payload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v2"));
	public static final StreamCodec<FriendlyByteBuf, CubeWithLightV2Payload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> payload.write(buffer),
			CubeWithLightV2Payload::decode
		);

	/**
	 * Unlike the legacy record, both layers are required here; they are checked after the block
	 * entity list is copied. List.copyOf throws on a null list or null elements.
	 */
	public CubeWithLightV2Payload {
		Objects.requireNonNull(cubePos, "cubePos");
		Objects.requireNonNull(sectionPayload, "sectionPayload");
		blockEntities = List.copyOf(blockEntities);
		Objects.requireNonNull(skyLight, "skyLight");
		Objects.requireNonNull(blockLight, "blockLight");
	}

	/** The same Cube for clients without compact light: each present layer as a full nibble array. */
	public CubeWithLightPayload toLegacyPayload() {
		// Reuses the position, section bytes and block entity list as they are. Each layer's
		// toLegacyBytes supplies either an array or null for the legacy field.
		return new CubeWithLightPayload(cubePos, sectionPayload, blockEntities,
			skyLight.toLegacyBytes(), blockLight.toLegacyBytes());
	}

	/**
	 * Field order: position, section bytes, block entities, sky layer, block layer. This must
	 * match decode.
	 */
	private void write(final FriendlyByteBuf buffer) {
		cubePos.write(buffer);
		buffer.writeByteArray(sectionPayload);
		CubeBlockEntityData.writeList(buffer, blockEntities);
		skyLight.write(buffer);
		blockLight.write(buffer);
	}

	private static CubeWithLightV2Payload decode(final FriendlyByteBuf buffer) {
		// Left-to-right argument evaluation reads the sky layer before the block layer, matching
		// write.
		return new CubeWithLightV2Payload(CubePos.read(buffer), buffer.readByteArray(),
			CubeBlockEntityData.readList(buffer), CompactLightLayer.read(buffer), CompactLightLayer.read(buffer));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
