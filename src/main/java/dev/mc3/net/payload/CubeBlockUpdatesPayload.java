/*
 * Carries a cube position and a list of block changes. The wire form is the position, a VarInt
 * count, then for each change a two-byte local index and a VarInt state id. decode reads the same
 * order and rebuilds the record through the constructors, so a received index over twelve bits is
 * rejected by BlockUpdate.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Changed block states inside one Cube, each a packed cube-local index and a
 * {@code Block.BLOCK_STATE_REGISTRY} id.
 */
public record CubeBlockUpdatesPayload(
	CubePos cubePos,
	List<BlockUpdate> updates
) implements CustomPacketPayload {

	public static final Type<CubeBlockUpdatesPayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_block_updates"));
	public static final StreamCodec<FriendlyByteBuf, CubeBlockUpdatesPayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> payload.write(buffer),
			CubeBlockUpdatesPayload::decode
		);

	public CubeBlockUpdatesPayload {
		Objects.requireNonNull(cubePos, "cubePos");
		// List.copyOf gives an unmodifiable list and throws on a null list or a null entry.
		updates = List.copyOf(updates);
	}

	private void write(final FriendlyByteBuf buffer) {
		cubePos.write(buffer);
		buffer.writeVarInt(updates.size());
		for (final BlockUpdate update : updates) {
			// Masking keeps the low sixteen bits, which decode reads back unsigned.
			buffer.writeShort(update.packedLocal() & 0xFFFF);
			buffer.writeVarInt(update.stateId());
		}
	}

	private static CubeBlockUpdatesPayload decode(final FriendlyByteBuf buffer) {
		final CubePos cubePos = CubePos.read(buffer);
		final int count = buffer.readVarInt();
		// The starting capacity is capped at 4096, the number of twelve-bit indices, so a huge
		// count from the wire does not preallocate a huge list; extra entries still grow it.
		final List<BlockUpdate> updates = new ArrayList<>(Math.min(count, 4096));
		for (int index = 0; index < count; index++) {
			// readUnsignedShort gives 0 to 65535; the cast to short is undone by the mask in
			// BlockUpdate's check.
			updates.add(new BlockUpdate((short) buffer.readUnsignedShort(), buffer.readVarInt()));
		}
		return new CubeBlockUpdatesPayload(cubePos, updates);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** One changed block: packed cube-local index and block-state id. */
	public record BlockUpdate(short packedLocal, int stateId) {
		public BlockUpdate {
			final int unsignedLocal = packedLocal & 0xFFFF;
			// For example, 0x0FFF (4095) passes and 0x1000 (4096) throws; the short -1 masks to
			// 65535 and throws.
			if (unsignedLocal > 0xFFF) {
				throw new IllegalArgumentException(
					"Packed cube-local block index must fit twelve bits, got " + unsignedLocal);
			}
		}
	}
}
