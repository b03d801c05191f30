// Stand-in for Minecraft (NBT end tag): marks an absent tag on the wire.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
	public static final EndTag INSTANCE = new EndTag();

	private EndTag() {
	}

	@Override
	public byte getId() {
		return TAG_END;
	}

	@Override
	public EndTag copy() {
		return this;
	}

	@Override
	public void write(final DataOutput output) {
	}
}
