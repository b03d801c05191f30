/*
 * Carries one Cube with its section bytes, block entities and optional sky and block light arrays
 * over the "mc3:cube_with_light" channel. CODEC hands encoding to write and decoding to decode,
 * which must keep the same field order.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Legacy full Cube: light layers as vanilla's optional 2,048-byte nibble arrays, null when absent.
 */
public record CubeWithLightPayload(
	CubePos cubePos,
	byte[] sectionPayload,
	List<CubeBlockEntityData> blockEntities,
	byte @Nullable [] skyLight,
	byte @Nullable [] blockLight
) implements CustomPacketPayload {

	/**
	 * This channel id is separate from the compact "cube_with_light_v2" payload.
	 */
	public static final Type<CubeWithLightPayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_with_light"));
	public static final StreamCodec<FriendlyByteBuf, CubeWithLightPayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> payload.write(buffer),
			CubeWithLightPayload::decode
		);

	/**
	 * cubePos and sectionPayload must be non-null. List.copyOf also rejects a null list or null
	 * elements and leaves an unmodifiable list. Both light arrays may stay null.
	 */
	public CubeWithLightPayload {
		Objects.requireNonNull(cubePos, "cubePos");
		Objects.requireNonNull(sectionPayload, "sectionPayload");
		blockEntities = List.copyOf(blockEntities);
	}

	/**
	 * The wire order is position, section bytes, block entities, sky light, then block light;
	 * decode reads in exactly this order.
	 */
	private void write(final FriendlyByteBuf buffer) {
		cubePos.write(buffer);
		buffer.writeByteArray(sectionPayload);
		CubeBlockEntityData.writeList(buffer, blockEntities);
		writeLight(buffer, skyLight);
		writeLight(buffer, blockLight);
	}

	private static CubeWithLightPayload decode(final FriendlyByteBuf buffer) {
		// Java evaluates arguments left to right, so the two readLight calls read sky light before
		// block light, as written.
		return new CubeWithLightPayload(CubePos.read(buffer), buffer.readByteArray(),
			CubeBlockEntityData.readList(buffer), readLight(buffer), readLight(buffer));
	}

	/**
	 * Writes a presence flag and then the length-prefixed array. An absent layer costs one byte; a
	 * 2,048-byte layer costs 1 + 2 (VarInt 2048) + 2048 = 2,051 bytes.
	 */
	static void writeLight(final FriendlyByteBuf buffer, final byte @Nullable [] light) {
		buffer.writeBoolean(light != null);
		if (light != null) {
			buffer.writeByteArray(light);
		}
	}

	/**
	 * The flag decides whether any array bytes follow, which keeps the next field aligned.
	 */
	static byte @Nullable [] readLight(final FriendlyByteBuf buffer) {
		return buffer.readBoolean() ? buffer.readByteArray() : null;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
