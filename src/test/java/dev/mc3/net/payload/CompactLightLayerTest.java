/*
 * Checks how CompactLightLayer chooses among its absent, uniform and packed forms, and which
 * arguments it rejects. It also checks the wire form: one tag byte leads each layer, and only a
 * packed layer appends its 2048 nibble bytes.
 */
package dev.mc3.net.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class CompactLightLayerTest {
	@Test
	void layersPickTheSmallestEncoding() {
		assertEquals(CompactLightLayer.Kind.ABSENT, CompactLightLayer.from(null).kind());
		assertNull(CompactLightLayer.absent().toLegacyBytes());
		assertEquals(7, CompactLightLayer.from(new DataLayer(7)).uniformValue());
		final byte[] filled = new byte[2048];
		// 0x33 puts 3 in both nibbles of every byte, so all 4096 cells read 3.
		Arrays.fill(filled, (byte) 0x33);
		// A materialised array that happens to be uniform still encodes as uniform.
		assertEquals(3, CompactLightLayer.from(new DataLayer(filled)).uniformValue());
		assertArrayEquals(filled, CompactLightLayer.uniform(3).toLegacyBytes());
		// Changing one byte makes the cells differ, so from falls back to PACKED and uniformValue
		// is refused.
		filled[100] = 0x34;
		final CompactLightLayer packed = CompactLightLayer.from(new DataLayer(filled));
		assertEquals(CompactLightLayer.Kind.PACKED, packed.kind());
		assertThrows(IllegalStateException.class, packed::uniformValue);
		assertArrayEquals(filled, packed.toDataLayer().getData());
		// Uniform values must lie in 0..15, and packed arrays must be exactly 2048 bytes.
		assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.uniform(16));
		assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.packed(new byte[2047]));
	}

	@Test
	void wireFormUsesOneTagByte() {
		final byte[] data = new byte[2048];
		data[0] = 0x1F;
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		for (final CompactLightLayer layer : new CompactLightLayer[] {
				CompactLightLayer.absent(), CompactLightLayer.uniform(15), CompactLightLayer.packed(data) }) {
			final int start = buffer.writerIndex();
			layer.write(buffer);
			assertEquals(layer.encodedSize(), buffer.writerIndex() - start);
		}
		// Absent and uniform layers take one byte each, and packed takes its tag plus 2048 data
		// bytes, giving 1 + 1 + 2049.
		assertEquals(1 + 1 + 2049, buffer.readableBytes());
		assertEquals(CompactLightLayer.Kind.ABSENT, CompactLightLayer.read(buffer).kind());
		assertEquals(15, CompactLightLayer.read(buffer).uniformValue());
		assertArrayEquals(data, CompactLightLayer.read(buffer).toLegacyBytes());
		// A tag byte that names none of the forms is rejected on read.
		buffer.writeByte(18);
		assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.read(buffer));
	}
}
