/*
 * Bundles one cube's position, serialized section bytes and two light layers, writing them in that
 * order and reading them back in the same order. CubeSender builds one from a
 * CubeWithLightV2Payload when it re-ingests a changed far cube.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Terrain of one Cube for the optional Voxy integration: the serialized section and both light layers.
 */
public record VoxyIngestPayload(
	CubePos cubePos,
	byte[] sectionData,
	CompactLightLayer skyLight,
	CompactLightLayer blockLight
) implements CustomPacketPayload {

	public static final Type<VoxyIngestPayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "voxy_ingest"));
	public static final StreamCodec<FriendlyByteBuf, VoxyIngestPayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> {
				payload.cubePos().write(buffer);
				// writeByteArray puts a length prefix first, so readByteArray knows where the
				// sky-light layer starts.
				buffer.writeByteArray(payload.sectionData());
				payload.skyLight().write(buffer);
				payload.blockLight().write(buffer);
			},
			buffer -> new VoxyIngestPayload(CubePos.read(buffer), buffer.readByteArray(),
				CompactLightLayer.read(buffer), CompactLightLayer.read(buffer))
		);

	public VoxyIngestPayload {
		Objects.requireNonNull(cubePos, "cubePos");
		// The record keeps the array by reference, so later changes by the caller show in the
		// payload.
		Objects.requireNonNull(sectionData, "sectionData");
		Objects.requireNonNull(skyLight, "skyLight");
		Objects.requireNonNull(blockLight, "blockLight");
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
