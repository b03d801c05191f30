// Stand-in for Minecraft (NBT byte tag): one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
	/**
	 * A new tag each call, where Minecraft returns cached instances.
	 */
	public static ByteTag valueOf(final byte value) {
		return new ByteTag(value);
	}

	@Override
	public byte getId() {
		return TAG_BYTE;
	}

	@Override
	public ByteTag copy() {
		return this;
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeByte(this.value);
	}

	@Override
	public Number box() {
		return this.value;
	}
}
