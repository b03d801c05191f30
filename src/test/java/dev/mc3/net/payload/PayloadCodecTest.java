/*
 * Encodes each network payload record through its StreamCodec and decodes it back from the same
 * buffer, requiring an equal value and no leftover bytes. Cube payloads that carry
 * CompactLightLayer light are also converted to their legacy counterparts, which hold raw nibble
 * arrays. This shows how absent and uniform layers expand on that path. The last case covers the
 * resync request's size limit, both at construction and during decode.
 */
package dev.mc3.net.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.mc3.api.cube.CubePos;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
	/**
	 * Cube Y 1_874_999 is the top of the cube range, so the codecs see a large positive Y beside a
	 * negative X.
	 */
	private static final CubePos CUBE = CubePos.of(-3, 1_874_999, 7);
	private static final Identifier CHEST = Identifier.withDefaultNamespace("chest");

	/**
	 * The trailing-bytes check catches a decode that reads fewer bytes than encode wrote. Reading
	 * more would fail inside decode itself.
	 */
	private static <T> T roundTrip(final StreamCodec<FriendlyByteBuf, T> codec, final T payload) {
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		codec.encode(buffer, payload);
		final T decoded = codec.decode(buffer);
		assertFalse(buffer.isReadable(), "trailing bytes");
		return decoded;
	}

	/**
	 * Fills 2048 bytes with the seed and changes byte 5, so the layer is never uniform and stays
	 * packed through the codec.
	 */
	private static byte[] nibbles(final int seed) {
		final byte[] data = new byte[2048];
		Arrays.fill(data, (byte) seed);
		data[5] = 0x7A;
		return data;
	}

	@Test
	void recordPayloadsRoundTrip() {
		final CubicLevelConfigPayload config = new CubicLevelConfigPayload(Identifier.withDefaultNamespace("overworld"), 12);
		assertEquals(config, roundTrip(CubicLevelConfigPayload.CODEC, config));
		final ForgetCubePayload forget = new ForgetCubePayload(CUBE);
		assertEquals(forget, roundTrip(ForgetCubePayload.CODEC, forget));
		// The local positions sit at both ends of the packed range, 0xFFF being the highest 12-bit
		// value. The second value is above 65535, so it cannot fit in two bytes.
		final CubeBlockUpdatesPayload updates = new CubeBlockUpdatesPayload(CUBE, List.of(
			new CubeBlockUpdatesPayload.BlockUpdate(CubePos.packLocal(15, 0, 3), 0),
			new CubeBlockUpdatesPayload.BlockUpdate((short) 0xFFF, 70_000)));
		assertEquals(updates, roundTrip(CubeBlockUpdatesPayload.CODEC, updates));
		final CubeResyncRequestPayload resync = new CubeResyncRequestPayload(List.of(CUBE, CubePos.of(0, -5, 0)));
		assertEquals(resync, roundTrip(CubeResyncRequestPayload.CODEC, resync));
		final CompoundTag tag = new CompoundTag();
		tag.putString("id", "chest");
		final CubeBlockEntityUpdatePayload blockEntity = new CubeBlockEntityUpdatePayload(CUBE, (short) 0x123, CHEST, tag);
		assertEquals(blockEntity, roundTrip(CubeBlockEntityUpdatePayload.CODEC, blockEntity));
	}

	@Test
	void cubePayloadsRoundTripAndConvertToLegacy() {
		// These are arbitrary bytes: the section payload is carried opaquely and compared as an
		// array.
		final byte[] section = { 0, 0, 0, 5, 1, 2 };
		final CompoundTag tag = new CompoundTag();
		tag.putInt("Items", 3);
		final List<CubeBlockEntityData> blockEntities = List.of(new CubeBlockEntityData((byte) 0x4F, (byte) 9, CHEST, tag));
		final CubeWithLightV2Payload full = new CubeWithLightV2Payload(CUBE, section, blockEntities,
			CompactLightLayer.uniform(15), CompactLightLayer.packed(nibbles(0x21)));

		final CubeWithLightV2Payload decoded = roundTrip(CubeWithLightV2Payload.CODEC, full);
		assertArrayEquals(section, decoded.sectionPayload());
		assertEquals(blockEntities, decoded.blockEntities());
		assertArrayEquals(full.skyLight().toLegacyBytes(), decoded.skyLight().toLegacyBytes());
		assertArrayEquals(nibbles(0x21), decoded.blockLight().toLegacyBytes());

		// Converting to the legacy payload expands each compact layer into a 2048-byte array, so
		// uniform 15 becomes 0xFF in every byte.
		final CubeWithLightPayload legacy = roundTrip(CubeWithLightPayload.CODEC, full.toLegacyPayload());
		assertEquals(CUBE, legacy.cubePos());
		assertArrayEquals(section, legacy.sectionPayload());
		assertEquals(blockEntities, legacy.blockEntities());
		assertArrayEquals(full.skyLight().toLegacyBytes(), legacy.skyLight());
		assertEquals((byte) 0xFF, legacy.skyLight()[2047]);
		assertArrayEquals(nibbles(0x21), legacy.blockLight());

		final CubeLightV2Payload light = new CubeLightV2Payload(CUBE, CompactLightLayer.absent(), CompactLightLayer.uniform(0));
		final CubeLightV2Payload lightDecoded = roundTrip(CubeLightV2Payload.CODEC, light);
		assertEquals(CompactLightLayer.Kind.ABSENT, lightDecoded.skyLight().kind());
		assertEquals(0, lightDecoded.blockLight().uniformValue());
		// In legacy form an absent layer becomes null, and uniform 0 becomes an all-zero array.
		final CubeLightPayload lightLegacy = roundTrip(CubeLightPayload.CODEC, light.toLegacyPayload());
		assertNull(lightLegacy.skyLight());
		assertArrayEquals(new byte[2048], lightLegacy.blockLight());

		// The Voxy payload carries the same section bytes and compact layers, and an absent layer
		// stays absent through its codec.
		final VoxyIngestPayload voxy = new VoxyIngestPayload(CUBE, section, CompactLightLayer.uniform(4), CompactLightLayer.absent());
		final VoxyIngestPayload voxyDecoded = roundTrip(VoxyIngestPayload.CODEC, voxy);
		assertArrayEquals(section, voxyDecoded.sectionData());
		assertEquals(4, voxyDecoded.skyLight().uniformValue());
		assertEquals(CompactLightLayer.Kind.ABSENT, voxyDecoded.blockLight().kind());
	}

	@Test
	void resyncRequestRefusesMoreThanItsLimit() {
		// 257 positions is one more than the payload accepts. The decode buffer holds only the
		// varint count, so getting an IllegalArgumentException shows the count is checked before
		// any position is read.
		final List<CubePos> tooMany = Collections.nCopies(257, CUBE);
		assertThrows(IllegalArgumentException.class, () -> new CubeResyncRequestPayload(tooMany));
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		buffer.writeVarInt(257);
		assertThrows(IllegalArgumentException.class, () -> CubeResyncRequestPayload.CODEC.decode(buffer));
	}
}
