// Stand-in for Minecraft (NBT int tag): one int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
	/**
	 * A new tag each call, where Minecraft caches small values.
	 */
	public static IntTag valueOf(final int value) {
		return new IntTag(value);
	}

	@Override
	public byte getId() {
		return TAG_INT;
	}

	@Override
	public IntTag copy() {
		return this;
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeInt(this.value);
	}

	@Override
	public Number box() {
		return this.value;
	}
}
