/*
 * Carries one block-entity change in a cube: either a type identifier plus an NBT tag to apply, or
 * neither to signal removal. The compact constructor enforces that pairing and a twelve-bit local
 * index. The codec writes a presence flag so decode can rebuild either form through the same
 * checks. The tag is copied on construction and on every accessor read, so no holder can change a
 * payload's stored tag.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Block-entity update for one Cube-local packed block index; a missing type and tag means
 * removal.
 */
public record CubeBlockEntityUpdatePayload(
	CubePos cubePos,
	short packedLocal,
	@Nullable Identifier blockEntityType,
	@Nullable CompoundTag tag
) implements CustomPacketPayload {

	public static final Type<CubeBlockEntityUpdatePayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath("mc3", "cube_block_entity_update_v2"));
	public static final StreamCodec<FriendlyByteBuf, CubeBlockEntityUpdatePayload> CODEC =
		StreamCodec.of(
			(buffer, payload) -> payload.write(buffer),
			CubeBlockEntityUpdatePayload::decode
		);

	public CubeBlockEntityUpdatePayload {
		Objects.requireNonNull(cubePos, "cubePos");
		// Rejects cases where exactly one of the two is null, which is what lets isRemoval test
		// only the type.
		if ((blockEntityType == null) != (tag == null)) {
			throw new IllegalArgumentException(
				"Block-entity type and tag must either both be present or both be absent");
		}
		// The short is read unsigned, so 0x0FFF (4095) passes, while any negative short, seen as
		// 0x8000 or above, fails. Twelve bits allow the indices 0 through 4095.
		final int unsignedLocal = packedLocal & 0xFFFF;
		if (unsignedLocal > 0xFFF) {
			throw new IllegalArgumentException(
				"Packed cube-local block-entity index must fit twelve bits, got " + unsignedLocal);
		}
		// Stores a copy, so later changes to the caller's tag do not reach this payload.
		tag = tag == null ? null : tag.copy();
	}

	public static CubeBlockEntityUpdatePayload removal(
		final CubePos cubePos,
		final short packedLocal
	) {
		return new CubeBlockEntityUpdatePayload(cubePos, packedLocal, null, null);
	}

	public boolean isRemoval() {
		return blockEntityType == null;
	}

	public @Nullable CompoundTag tag() {
		return tag == null ? null : tag.copy();
	}

	private void write(final FriendlyByteBuf buffer) {
		cubePos.write(buffer);
		// Writes the low 16 bits. decode reads them back with readUnsignedShort and narrows to
		// short, restoring the same value.
		buffer.writeShort(packedLocal & 0xFFFF);
		// The presence flag comes before the optional type and tag, so decode knows whether to
		// read them.
		buffer.writeBoolean(!isRemoval());
		if (!isRemoval()) {
			buffer.writeIdentifier(Objects.requireNonNull(blockEntityType));
			buffer.writeNbt(Objects.requireNonNull(tag));
		}
	}

	private static CubeBlockEntityUpdatePayload decode(final FriendlyByteBuf buffer) {
		final CubePos cubePos = CubePos.read(buffer);
		// A malformed buffer can yield any 16-bit value here. The constructor then rejects
		// anything above 4095.
		final short packedLocal = (short) buffer.readUnsignedShort();
		if (!buffer.readBoolean()) {
			return removal(cubePos, packedLocal);
		}
		// Arguments evaluate left to right, so the identifier is read before the tag, matching
		// write order. A null from readNbt fails with a NullPointerException rather than being
		// taken as a removal.
		return new CubeBlockEntityUpdatePayload(cubePos, packedLocal,
			buffer.readIdentifier(), Objects.requireNonNull(buffer.readNbt(),
				"Block-entity update tag"));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	@Override
	public @Nullable Identifier blockEntityType() {
		return blockEntityType;
	}

}
