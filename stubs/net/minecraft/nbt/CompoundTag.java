// Stand-in for Minecraft (NBT compound): named tags, compared by content; typed getters answer empty on absence or type mismatch.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Unlike Minecraft, whose compound tags print as SNBT text, toString here gives the backing map's
 * {key=value} form, so logged or compared strings differ from the game's.
 */
public final class CompoundTag implements Tag {
	private final Map<String, Tag> tags;

	public CompoundTag() {
		this(new HashMap<>());
	}

	CompoundTag(final Map<String, Tag> tags) {
		this.tags = tags;
	}

	public @Nullable Tag put(final String key, final Tag tag) {
		return this.tags.put(key, tag);
	}

	public void putBoolean(final String key, final boolean value) {
		this.tags.put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
	}

	public void putByte(final String key, final byte value) {
		this.tags.put(key, ByteTag.valueOf(value));
	}

	public void putInt(final String key, final int value) {
		this.tags.put(key, IntTag.valueOf(value));
	}

	public void putLong(final String key, final long value) {
		this.tags.put(key, LongTag.valueOf(value));
	}

	public void putString(final String key, final String value) {
		this.tags.put(key, StringTag.valueOf(value));
	}

	public void putByteArray(final String key, final byte[] value) {
		this.tags.put(key, new ByteArrayTag(value));
	}

	public void putIntArray(final String key, final int[] value) {
		this.tags.put(key, new IntArrayTag(value));
	}

	public @Nullable Tag get(final String key) {
		return this.tags.get(key);
	}

	public void remove(final String key) {
		this.tags.remove(key);
	}

	public boolean contains(final String key) {
		return this.tags.containsKey(key);
	}

	public byte getByteOr(final String key, final byte defaultValue) {
		return this.tags.get(key) instanceof NumericTag tag ? tag.box().byteValue() : defaultValue;
	}

	public Optional<Integer> getInt(final String key) {
		return this.tags.get(key) instanceof NumericTag tag ? Optional.of(tag.box().intValue()) : Optional.empty();
	}

	public int getIntOr(final String key, final int defaultValue) {
		return this.getInt(key).orElse(defaultValue);
	}

	public Optional<Long> getLong(final String key) {
		return this.tags.get(key) instanceof NumericTag tag ? Optional.of(tag.box().longValue()) : Optional.empty();
	}

	public Optional<Boolean> getBoolean(final String key) {
		return this.tags.get(key) instanceof NumericTag tag ? Optional.of(tag.box().byteValue() != 0) : Optional.empty();
	}

	public boolean getBooleanOr(final String key, final boolean defaultValue) {
		return this.getBoolean(key).orElse(defaultValue);
	}

	public Optional<String> getString(final String key) {
		return this.tags.get(key) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
	}

	public String getStringOr(final String key, final String defaultValue) {
		return this.getString(key).orElse(defaultValue);
	}

	public Optional<byte[]> getByteArray(final String key) {
		return this.tags.get(key) instanceof ByteArrayTag tag ? Optional.of(tag.getAsByteArray()) : Optional.empty();
	}

	public Optional<int[]> getIntArray(final String key) {
		return this.tags.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsIntArray()) : Optional.empty();
	}

	public Optional<CompoundTag> getCompound(final String key) {
		return this.tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
	}

	public Optional<ListTag> getList(final String key) {
		return this.tags.get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
	}

	public ListTag getListOrEmpty(final String key) {
		return this.getList(key).orElseGet(ListTag::new);
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public CompoundTag copy() {
		final Map<String, Tag> copied = new HashMap<>();
		this.tags.forEach((key, tag) -> copied.put(key, tag.copy()));
		return new CompoundTag(copied);
	}

	@Override
	public void write(final DataOutput output) throws IOException {
		for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) {
			output.writeByte(entry.getValue().getId());
			output.writeUTF(entry.getKey());
			entry.getValue().write(output);
		}
		output.writeByte(TAG_END);
	}

	@Override
	public boolean equals(final Object other) {
		return this == other || other instanceof CompoundTag tag && this.tags.equals(tag.tags);
	}

	@Override
	public int hashCode() {
		return this.tags.hashCode();
	}

	@Override
	public String toString() {
		return this.tags.toString();
	}
}
