// Stand-in for Minecraft (NBT int array tag): an int array compared by content.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
	private final int[] data;

	public IntArrayTag(final int[] data) {
		this.data = data;
	}

	public int[] getAsIntArray() {
		return this.data;
	}

	@Override
	public byte getId() {
		return TAG_INT_ARRAY;
	}

	@Override
	public IntArrayTag copy() {
		return new IntArrayTag(this.data.clone());
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeInt(this.data.length);
		for (final int value : this.data) {
			output.writeInt(value);
		}
	}

	@Override
	public boolean equals(final Object other) {
		return this == other || other instanceof IntArrayTag tag && Arrays.equals(this.data, tag.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.data);
	}
}
