// Stand-in for Minecraft (NBT long tag): one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
	/**
	 * A new tag each call, where Minecraft caches small values.
	 */
	public static LongTag valueOf(final long value) {
		return new LongTag(value);
	}

	@Override
	public byte getId() {
		return TAG_LONG;
	}

	@Override
	public LongTag copy() {
		return this;
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeLong(this.value);
	}

	@Override
	public Number box() {
		return this.value;
	}
}
