// Stand-in for Minecraft (NBT I/O): gzip files holding a named root compound, and nameless tags on the wire.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag readCompressed(final Path file, final NbtAccounter accounter) throws IOException {
		try (InputStream input = Files.newInputStream(file);
				DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
			final byte id = data.readByte();
			if (id != Tag.TAG_COMPOUND) {
				throw new IOException("Root tag must be a named compound tag");
			}
			data.readUTF();
			return (CompoundTag) readPayload(id, data, accounter);
		}
	}

	public static void writeCompressed(final CompoundTag tag, final Path file) throws IOException {
		try (OutputStream output = Files.newOutputStream(file);
				DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
			data.writeByte(tag.getId());
			data.writeUTF("");
			tag.write(data);
		}
	}

	public static Tag readAnyTag(final DataInput input, final NbtAccounter accounter) throws IOException {
		return readPayload(input.readByte(), input, accounter);
	}

	public static void writeAnyTag(final Tag tag, final DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		tag.write(output);
	}

	private static Tag readPayload(final byte id, final DataInput input, final NbtAccounter accounter) throws IOException {
		switch (id) {
			case Tag.TAG_END:
				return EndTag.INSTANCE;
			case Tag.TAG_BYTE:
				// Charges only the payload size; Minecraft also charges a fixed overhead for each
				// tag, so under the same quota this stub lets more tags through.
				accounter.accountBytes(1);
				return ByteTag.valueOf(input.readByte());
			case Tag.TAG_INT:
				accounter.accountBytes(4);
				return IntTag.valueOf(input.readInt());
			case Tag.TAG_LONG:
				accounter.accountBytes(8);
				return LongTag.valueOf(input.readLong());
			case Tag.TAG_STRING: {
				final String value = input.readUTF();
				accounter.accountBytes(2L * value.length());
				return StringTag.valueOf(value);
			}
			case Tag.TAG_BYTE_ARRAY: {
				final int length = input.readInt();
				accounter.accountBytes(length);
				final byte[] data = new byte[length];
				input.readFully(data);
				return new ByteArrayTag(data);
			}
			case Tag.TAG_INT_ARRAY: {
				final int length = input.readInt();
				accounter.accountBytes(4L * length);
				final int[] data = new int[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readInt();
				}
				return new IntArrayTag(data);
			}
			case Tag.TAG_LIST: {
				final byte elementId = input.readByte();
				final int size = input.readInt();
				accounter.accountBytes(4L * size);
				final List<Tag> list = new ArrayList<>(Math.min(size, 512));
				for (int i = 0; i < size; i++) {
					list.add(readPayload(elementId, input, accounter));
				}
				return new ListTag(list);
			}
			case Tag.TAG_COMPOUND: {
				final Map<String, Tag> tags = new HashMap<>();
				for (byte child = input.readByte(); child != Tag.TAG_END; child = input.readByte()) {
					final String key = input.readUTF();
					accounter.accountBytes(2L * key.length());
					tags.put(key, readPayload(child, input, accounter));
				}
				return new CompoundTag(tags);
			}
			// Short, float, double and long-array ids all end here and throw, unlike Minecraft,
			// which reads them; nesting depth is never limited either.
			default:
				throw new IOException("Unknown NBT tag id " + id);
		}
	}
}
