package dev.mc3.net.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * A block entity position, type and tag inside one Cube's block payload.
 *
 * <p>Cube-local X and Z are packed as nibbles into one byte; cube-local Y has its own byte.</p>
 */
public record CubeBlockEntityData(
	byte packedXZ,
	byte packedY,
	Identifier type,
	CompoundTag tag
) {

	public CubeBlockEntityData {
		if (packedY < 0 || packedY > 15) {
			throw new IllegalArgumentException(
				"Cube-local block entity Y must be in 0..15, got " + packedY);
		}
	}

	public static CubeBlockEntityData read(final FriendlyByteBuf buf) {
		return new CubeBlockEntityData(buf.readByte(), buf.readByte(),
			buf.readIdentifier(), buf.readNbt());
	}

	public void write(final FriendlyByteBuf buf) {
		buf.writeByte(packedXZ);
		buf.writeByte(packedY);
		buf.writeIdentifier(type);
		buf.writeNbt(tag);
	}

	/** Writes the list, its size first. */
	static void writeList(final FriendlyByteBuf buf, final List<CubeBlockEntityData> blockEntities) {
		buf.writeVarInt(blockEntities.size());
		for (final CubeBlockEntityData blockEntity : blockEntities) {
			blockEntity.write(buf);
		}
	}

	/** Reads a list written by {@link #writeList}; the initial capacity stays bounded whatever size it claims. */
	static List<CubeBlockEntityData> readList(final FriendlyByteBuf buf) {
		final int count = buf.readVarInt();
		final List<CubeBlockEntityData> blockEntities = new ArrayList<>(Math.min(count, 4096));
		for (int index = 0; index < count; index++) {
			blockEntities.add(read(buf));
		}
		return blockEntities;
	}

	/** Cube-local X in 0..15. */
	public int localX() {
		return (packedXZ >> 4) & 0xF;
	}

	/** Cube-local Z in 0..15. */
	public int localZ() {
		return packedXZ & 0xF;
	}

	/** Cube-local Y in 0..15. */
	public int localY() {
		return packedY & 0xF;
	}
}
