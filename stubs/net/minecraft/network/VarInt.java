// Stand-in for Minecraft (VarInt): seven bits per byte, low groups first, high bit marks continuation.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class VarInt {
	private static final int MAX_VARINT_SIZE = 5;

	public static int getByteSize(final int value) {
		for (int bytes = 1; bytes < MAX_VARINT_SIZE; bytes++) {
			if ((value & -1 << bytes * 7) == 0) {
				return bytes;
			}
		}
		return MAX_VARINT_SIZE;
	}

	public static int read(final ByteBuf input) {
		int value = 0;
		int bytes = 0;
		byte current;
		do {
			current = input.readByte();
			value |= (current & 0x7F) << bytes++ * 7;
			if (bytes > MAX_VARINT_SIZE) {
				throw new RuntimeException("VarInt too big");
			}
		} while ((current & 0x80) != 0);
		return value;
	}

	public static ByteBuf write(final ByteBuf output, int value) {
		while ((value & -128) != 0) {
			output.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		output.writeByte(value);
		return output;
	}
}
