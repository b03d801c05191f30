// Stand-in for Minecraft (NBT list): tags of one type in order, compared by content.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list;

	public ListTag() {
		this(new ArrayList<>());
	}

	ListTag(final List<Tag> list) {
		this.list = list;
	}

	/** Appends the tag, refusing one whose type differs from the list's elements. */
	@Override
	public boolean add(final Tag tag) {
		// Minecraft's list accepts tags of mixed types, but this stub returns false and drops the
		// tag instead.
		if (!this.list.isEmpty() && this.list.get(0).getId() != tag.getId()) {
			return false;
		}
		return this.list.add(tag);
	}

	@Override
	public Tag get(final int index) {
		return this.list.get(index);
	}

	@Override
	public int size() {
		return this.list.size();
	}

	public Optional<CompoundTag> getCompound(final int index) {
		return index >= 0 && index < this.list.size() && this.list.get(index) instanceof CompoundTag tag
				? Optional.of(tag) : Optional.empty();
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public ListTag copy() {
		final List<Tag> copied = new ArrayList<>(this.list.size());
		for (final Tag tag : this.list) {
			copied.add(tag.copy());
		}
		return new ListTag(copied);
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		output.writeByte(this.list.isEmpty() ? TAG_END : this.list.get(0).getId());
		output.writeInt(this.list.size());
		for (final Tag tag : this.list) {
			tag.write(output);
		}
	}
}
