// Stand-in for Minecraft (NBT byte array tag): a byte array compared by content.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
	private final byte[] data;

	public ByteArrayTag(final byte[] data) {
		this.data = data;
	}

	public byte[] getAsByteArray() {
		return this.data;
	}

	@Override
	public byte getId() {
		return TAG_BYTE_ARRAY;
	}

	@Override
	public ByteArrayTag copy() {
		return new ByteArrayTag(this.data.clone());
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeInt(this.data.length);
		output.write(this.data);
	}

	@Override
	public boolean equals(final Object other) {
		return this == other || other instanceof ByteArrayTag tag && Arrays.equals(this.data, tag.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.data);
	}
}
