package dev.mc3.net.payload;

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
