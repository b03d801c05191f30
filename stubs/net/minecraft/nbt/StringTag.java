// Stand-in for Minecraft (NBT string tag): one modified-UTF-8 string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
	public static StringTag valueOf(final String value) {
		return new StringTag(value);
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public StringTag copy() {
		return this;
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeUTF(this.value);
	}
}
