// Stand-in for Minecraft (network buffer): a netty ByteBuf wrapper adding VarInts, identifiers, NBT and block positions.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class FriendlyByteBuf extends ByteBuf {
	private static final long MAX_NBT_BYTES = 2_097_152L;
	private final ByteBuf source;

	public FriendlyByteBuf(final ByteBuf source) {
		this.source = source;
	}

	public static BlockPos readBlockPos(final ByteBuf input) {
		return BlockPos.of(input.readLong());
	}

	public static void writeBlockPos(final ByteBuf output, final BlockPos pos) {
		output.writeLong(pos.asLong());
	}

	public int readVarInt() {
		return VarInt.read(this.source);
	}

	public FriendlyByteBuf writeVarInt(final int value) {
		VarInt.write(this.source, value);
		return this;
	}

	/** Reads a VarInt-length-prefixed byte array no longer than the readable bytes. */
	public byte[] readByteArray() {
		final int length = this.readVarInt();
		// Throws IllegalArgumentException where Minecraft throws a netty DecoderException with
		// this message, so callers that catch DecoderException will not catch it here.
		if (length < 0 || length > this.source.readableBytes()) {
			throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + this.source.readableBytes());
		}
		final byte[] bytes = new byte[length];
		this.source.readBytes(bytes);
		return bytes;
	}

	public FriendlyByteBuf writeByteArray(final byte[] bytes) {
		this.writeVarInt(bytes.length);
		this.source.writeBytes(bytes);
		return this;
	}

	/**
	 * Takes the VarInt length unchecked; Minecraft caps the string (32767 characters by default)
	 * and throws a DecoderException when the length exceeds that.
	 */
	public String readUtf() {
		final int length = this.readVarInt();
		final String value = this.source.toString(this.source.readerIndex(), length, StandardCharsets.UTF_8);
		this.source.skipBytes(length);
		return value;
	}

	/**
	 * Writes a string of any length; Minecraft refuses one over its cap (32767 characters by
	 * default) with an EncoderException.
	 */
	public FriendlyByteBuf writeUtf(final String value) {
		final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		this.writeVarInt(bytes.length);
		this.source.writeBytes(bytes);
		return this;
	}

	public Identifier readIdentifier() {
		return Identifier.parse(this.readUtf());
	}

	public FriendlyByteBuf writeIdentifier(final Identifier identifier) {
		return this.writeUtf(identifier.toString());
	}

	/** Reads a nameless network tag; an end tag reads as {@code null}. */
	public @Nullable CompoundTag readNbt() {
		try {
			final Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(this.source), NbtAccounter.create(MAX_NBT_BYTES));
			if (tag instanceof EndTag) {
				return null;
			}
			if (tag instanceof CompoundTag compound) {
				return compound;
			}
			// Minecraft throws a DecoderException for a tag that is not a compound; this stub
			// throws IllegalArgumentException instead.
			throw new IllegalArgumentException("Expected a compound tag, got " + tag);
		} catch (IOException exception) {
			// Minecraft wraps a failed read in a DecoderException rather than an
			// UncheckedIOException.
			throw new UncheckedIOException(exception);
		}
	}

	public FriendlyByteBuf writeNbt(final @Nullable Tag tag) {
		try {
			NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(this.source));
		} catch (IOException exception) {
			// Minecraft wraps a failed write in an EncoderException rather than an
			// UncheckedIOException.
			throw new UncheckedIOException(exception);
		}
		return this;
	}

	@Override
	public ByteBufAllocator alloc() {
		return this.source.alloc();
	}
	@Override
	public int arrayOffset() {
		return this.source.arrayOffset();
	}
	@Override
	public byte[] array() {
		return this.source.array();
	}
	@Override
	public ByteBuf asReadOnly() {
		return this.source.asReadOnly();
	}
	@Override
	public int bytesBefore(byte a0) {
		return this.source.bytesBefore(a0);
	}
	@Override
	public int bytesBefore(int a0, byte a1) {
		return this.source.bytesBefore(a0, a1);
	}
	@Override
	public int bytesBefore(int a0, int a1, byte a2) {
		return this.source.bytesBefore(a0, a1, a2);
	}
	@Override
	public int capacity() {
		return this.source.capacity();
	}
	@Override
	public ByteBuf capacity(int a0) {
		this.source.capacity(a0);
		return this;
	}
	@Override
	public ByteBuf clear() {
		this.source.clear();
		return this;
	}
	@Override
	public int compareTo(ByteBuf a0) {
		return this.source.compareTo(a0);
	}
	@Override
	public ByteBuf copy() {
		return this.source.copy();
	}
	@Override
	public ByteBuf copy(int a0, int a1) {
		return this.source.copy(a0, a1);
	}
	@Override
	public ByteBuf discardReadBytes() {
		this.source.discardReadBytes();
		return this;
	}
	@Override
	public ByteBuf discardSomeReadBytes() {
		this.source.discardSomeReadBytes();
		return this;
	}
	@Override
	public ByteBuf duplicate() {
		return this.source.duplicate();
	}
	@Override
	public int ensureWritable(int a0, boolean a1) {
		return this.source.ensureWritable(a0, a1);
	}
	@Override
	public ByteBuf ensureWritable(int a0) {
		this.source.ensureWritable(a0);
		return this;
	}
	@Override
	public boolean equals(Object a0) {
		return this.source.equals(a0);
	}
	@Override
	public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
		return this.source.forEachByteDesc(a0, a1, a2);
	}
	@Override
	public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
		return this.source.forEachByteDesc(a0);
	}
	@Override
	public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
		return this.source.forEachByte(a0, a1, a2);
	}
	@Override
	public int forEachByte(io.netty.util.ByteProcessor a0) {
		return this.source.forEachByte(a0);
	}
	@Override
	public boolean getBoolean(int a0) {
		return this.source.getBoolean(a0);
	}
	@Override
	public byte getByte(int a0) {
		return this.source.getByte(a0);
	}
	@Override
	public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
		this.source.getBytes(a0, a1, a2, a3);
		return this;
	}
	@Override
	public ByteBuf getBytes(int a0, byte[] a1) {
		this.source.getBytes(a0, a1);
		return this;
	}
	@Override
	public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
		this.source.getBytes(a0, a1, a2, a3);
		return this;
	}
	@Override
	public ByteBuf getBytes(int a0, ByteBuf a1, int a2) {
		this.source.getBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf getBytes(int a0, ByteBuf a1) {
		this.source.getBytes(a0, a1);
		return this;
	}
	@Override
	public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
		this.source.getBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
		this.source.getBytes(a0, a1);
		return this;
	}
	@Override
	public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
		return this.source.getBytes(a0, a1, a2, a3);
	}
	@Override
	public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
		return this.source.getBytes(a0, a1, a2);
	}
	@Override
	public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
		return this.source.getCharSequence(a0, a1, a2);
	}
	@Override
	public char getChar(int a0) {
		return this.source.getChar(a0);
	}
	@Override
	public double getDouble(int a0) {
		return this.source.getDouble(a0);
	}
	@Override
	public float getFloat(int a0) {
		return this.source.getFloat(a0);
	}
	@Override
	public int getIntLE(int a0) {
		return this.source.getIntLE(a0);
	}
	@Override
	public int getInt(int a0) {
		return this.source.getInt(a0);
	}
	@Override
	public long getLongLE(int a0) {
		return this.source.getLongLE(a0);
	}
	@Override
	public long getLong(int a0) {
		return this.source.getLong(a0);
	}
	@Override
	public int getMediumLE(int a0) {
		return this.source.getMediumLE(a0);
	}
	@Override
	public int getMedium(int a0) {
		return this.source.getMedium(a0);
	}
	@Override
	public short getShortLE(int a0) {
		return this.source.getShortLE(a0);
	}
	@Override
	public short getShort(int a0) {
		return this.source.getShort(a0);
	}
	@Override
	public short getUnsignedByte(int a0) {
		return this.source.getUnsignedByte(a0);
	}
	@Override
	public long getUnsignedIntLE(int a0) {
		return this.source.getUnsignedIntLE(a0);
	}
	@Override
	public long getUnsignedInt(int a0) {
		return this.source.getUnsignedInt(a0);
	}
	@Override
	public int getUnsignedMediumLE(int a0) {
		return this.source.getUnsignedMediumLE(a0);
	}
	@Override
	public int getUnsignedMedium(int a0) {
		return this.source.getUnsignedMedium(a0);
	}
	@Override
	public int getUnsignedShortLE(int a0) {
		return this.source.getUnsignedShortLE(a0);
	}
	@Override
	public int getUnsignedShort(int a0) {
		return this.source.getUnsignedShort(a0);
	}
	@Override
	public boolean hasArray() {
		return this.source.hasArray();
	}
	@Override
	public boolean hasMemoryAddress() {
		return this.source.hasMemoryAddress();
	}
	@Override
	public int hashCode() {
		return this.source.hashCode();
	}
	@Override
	public int indexOf(int a0, int a1, byte a2) {
		return this.source.indexOf(a0, a1, a2);
	}
	@Override
	public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
		return this.source.internalNioBuffer(a0, a1);
	}
	@Override
	public boolean isDirect() {
		return this.source.isDirect();
	}
	@Override
	public boolean isReadOnly() {
		return this.source.isReadOnly();
	}
	@Override
	public boolean isReadable() {
		return this.source.isReadable();
	}
	@Override
	public boolean isReadable(int a0) {
		return this.source.isReadable(a0);
	}
	@Override
	public boolean isWritable() {
		return this.source.isWritable();
	}
	@Override
	public boolean isWritable(int a0) {
		return this.source.isWritable(a0);
	}
	@Override
	public ByteBuf markReaderIndex() {
		this.source.markReaderIndex();
		return this;
	}
	@Override
	public ByteBuf markWriterIndex() {
		this.source.markWriterIndex();
		return this;
	}
	@Override
	public int maxCapacity() {
		return this.source.maxCapacity();
	}
	@Override
	public int maxWritableBytes() {
		return this.source.maxWritableBytes();
	}
	@Override
	public long memoryAddress() {
		return this.source.memoryAddress();
	}
	@Override
	public int nioBufferCount() {
		return this.source.nioBufferCount();
	}
	@Override
	public java.nio.ByteBuffer nioBuffer() {
		return this.source.nioBuffer();
	}
	@Override
	public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
		return this.source.nioBuffer(a0, a1);
	}
	@Override
	public java.nio.ByteBuffer[] nioBuffers() {
		return this.source.nioBuffers();
	}
	@Override
	public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
		return this.source.nioBuffers(a0, a1);
	}
	@Override
	public java.nio.ByteOrder order() {
		return this.source.order();
	}
	@Override
	public ByteBuf order(java.nio.ByteOrder a0) {
		return this.source.order(a0);
	}
	@Override
	public boolean readBoolean() {
		return this.source.readBoolean();
	}
	@Override
	public byte readByte() {
		return this.source.readByte();
	}
	@Override
	public ByteBuf readBytes(byte[] a0, int a1, int a2) {
		this.source.readBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf readBytes(byte[] a0) {
		this.source.readBytes(a0);
		return this;
	}
	@Override
	public ByteBuf readBytes(ByteBuf a0, int a1, int a2) {
		this.source.readBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf readBytes(ByteBuf a0, int a1) {
		this.source.readBytes(a0, a1);
		return this;
	}
	@Override
	public ByteBuf readBytes(ByteBuf a0) {
		this.source.readBytes(a0);
		return this;
	}
	@Override
	public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
		this.source.readBytes(a0, a1);
		return this;
	}
	@Override
	public ByteBuf readBytes(java.nio.ByteBuffer a0) {
		this.source.readBytes(a0);
		return this;
	}
	@Override
	public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
		return this.source.readBytes(a0, a1, a2);
	}
	@Override
	public ByteBuf readBytes(int a0) {
		return this.source.readBytes(a0);
	}
	@Override
	public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
		return this.source.readBytes(a0, a1);
	}
	@Override
	public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
		return this.source.readCharSequence(a0, a1);
	}
	@Override
	public char readChar() {
		return this.source.readChar();
	}
	@Override
	public double readDouble() {
		return this.source.readDouble();
	}
	@Override
	public float readFloat() {
		return this.source.readFloat();
	}
	@Override
	public int readIntLE() {
		return this.source.readIntLE();
	}
	@Override
	public int readInt() {
		return this.source.readInt();
	}
	@Override
	public long readLongLE() {
		return this.source.readLongLE();
	}
	@Override
	public long readLong() {
		return this.source.readLong();
	}
	@Override
	public int readMediumLE() {
		return this.source.readMediumLE();
	}
	@Override
	public int readMedium() {
		return this.source.readMedium();
	}
	@Override
	public ByteBuf readRetainedSlice(int a0) {
		return this.source.readRetainedSlice(a0);
	}
	@Override
	public short readShortLE() {
		return this.source.readShortLE();
	}
	@Override
	public short readShort() {
		return this.source.readShort();
	}
	@Override
	public ByteBuf readSlice(int a0) {
		return this.source.readSlice(a0);
	}
	@Override
	public short readUnsignedByte() {
		return this.source.readUnsignedByte();
	}
	@Override
	public long readUnsignedIntLE() {
		return this.source.readUnsignedIntLE();
	}
	@Override
	public long readUnsignedInt() {
		return this.source.readUnsignedInt();
	}
	@Override
	public int readUnsignedMediumLE() {
		return this.source.readUnsignedMediumLE();
	}
	@Override
	public int readUnsignedMedium() {
		return this.source.readUnsignedMedium();
	}
	@Override
	public int readUnsignedShortLE() {
		return this.source.readUnsignedShortLE();
	}
	@Override
	public int readUnsignedShort() {
		return this.source.readUnsignedShort();
	}
	@Override
	public int readableBytes() {
		return this.source.readableBytes();
	}
	@Override
	public int readerIndex() {
		return this.source.readerIndex();
	}
	@Override
	public ByteBuf readerIndex(int a0) {
		this.source.readerIndex(a0);
		return this;
	}
	@Override
	public int refCnt() {
		return this.source.refCnt();
	}
	@Override
	public boolean release() {
		return this.source.release();
	}
	@Override
	public boolean release(int a0) {
		return this.source.release(a0);
	}
	@Override
	public ByteBuf resetReaderIndex() {
		this.source.resetReaderIndex();
		return this;
	}
	@Override
	public ByteBuf resetWriterIndex() {
		this.source.resetWriterIndex();
		return this;
	}
	@Override
	public ByteBuf retain() {
		this.source.retain();
		return this;
	}
	@Override
	public ByteBuf retain(int a0) {
		this.source.retain(a0);
		return this;
	}
	@Override
	public ByteBuf retainedDuplicate() {
		return this.source.retainedDuplicate();
	}
	@Override
	public ByteBuf retainedSlice() {
		return this.source.retainedSlice();
	}
	@Override
	public ByteBuf retainedSlice(int a0, int a1) {
		return this.source.retainedSlice(a0, a1);
	}
	@Override
	public ByteBuf setBoolean(int a0, boolean a1) {
		this.source.setBoolean(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setByte(int a0, int a1) {
		this.source.setByte(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
		this.source.setBytes(a0, a1, a2, a3);
		return this;
	}
	@Override
	public ByteBuf setBytes(int a0, byte[] a1) {
		this.source.setBytes(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
		this.source.setBytes(a0, a1, a2, a3);
		return this;
	}
	@Override
	public ByteBuf setBytes(int a0, ByteBuf a1, int a2) {
		this.source.setBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf setBytes(int a0, ByteBuf a1) {
		this.source.setBytes(a0, a1);
		return this;
	}
	@Override
	public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
		return this.source.setBytes(a0, a1, a2);
	}
	@Override
	public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
		this.source.setBytes(a0, a1);
		return this;
	}
	@Override
	public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
		return this.source.setBytes(a0, a1, a2, a3);
	}
	@Override
	public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
		return this.source.setBytes(a0, a1, a2);
	}
	@Override
	public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) {
		return this.source.setCharSequence(a0, a1, a2);
	}
	@Override
	public ByteBuf setChar(int a0, int a1) {
		this.source.setChar(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setDouble(int a0, double a1) {
		this.source.setDouble(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setFloat(int a0, float a1) {
		this.source.setFloat(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setIndex(int a0, int a1) {
		this.source.setIndex(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setIntLE(int a0, int a1) {
		this.source.setIntLE(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setInt(int a0, int a1) {
		this.source.setInt(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setLongLE(int a0, long a1) {
		this.source.setLongLE(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setLong(int a0, long a1) {
		this.source.setLong(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setMediumLE(int a0, int a1) {
		this.source.setMediumLE(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setMedium(int a0, int a1) {
		this.source.setMedium(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setShortLE(int a0, int a1) {
		this.source.setShortLE(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setShort(int a0, int a1) {
		this.source.setShort(a0, a1);
		return this;
	}
	@Override
	public ByteBuf setZero(int a0, int a1) {
		this.source.setZero(a0, a1);
		return this;
	}
	@Override
	public ByteBuf skipBytes(int a0) {
		this.source.skipBytes(a0);
		return this;
	}
	@Override
	public ByteBuf slice() {
		return this.source.slice();
	}
	@Override
	public ByteBuf slice(int a0, int a1) {
		return this.source.slice(a0, a1);
	}
	@Override
	public String toString() {
		return this.source.toString();
	}
	@Override
	public String toString(java.nio.charset.Charset a0) {
		return this.source.toString(a0);
	}
	@Override
	public String toString(int a0, int a1, java.nio.charset.Charset a2) {
		return this.source.toString(a0, a1, a2);
	}
	@Override
	public ByteBuf touch() {
		this.source.touch();
		return this;
	}
	@Override
	public ByteBuf touch(Object a0) {
		this.source.touch(a0);
		return this;
	}
	@Override
	public ByteBuf unwrap() {
		return this.source.unwrap();
	}
	@Override
	public int writableBytes() {
		return this.source.writableBytes();
	}
	@Override
	public ByteBuf writeBoolean(boolean a0) {
		this.source.writeBoolean(a0);
		return this;
	}
	@Override
	public ByteBuf writeByte(int a0) {
		this.source.writeByte(a0);
		return this;
	}
	@Override
	public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
		this.source.writeBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf writeBytes(byte[] a0) {
		this.source.writeBytes(a0);
		return this;
	}
	@Override
	public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
		this.source.writeBytes(a0, a1, a2);
		return this;
	}
	@Override
	public ByteBuf writeBytes(ByteBuf a0, int a1) {
		this.source.writeBytes(a0, a1);
		return this;
	}
	@Override
	public ByteBuf writeBytes(ByteBuf a0) {
		this.source.writeBytes(a0);
		return this;
	}
	@Override
	public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
		return this.source.writeBytes(a0, a1);
	}
	@Override
	public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
		this.source.writeBytes(a0);
		return this;
	}
	@Override
	public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
		return this.source.writeBytes(a0, a1, a2);
	}
	@Override
	public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
		return this.source.writeBytes(a0, a1);
	}
	@Override
	public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) {
		return this.source.writeCharSequence(a0, a1);
	}
	@Override
	public ByteBuf writeChar(int a0) {
		this.source.writeChar(a0);
		return this;
	}
	@Override
	public ByteBuf writeDouble(double a0) {
		this.source.writeDouble(a0);
		return this;
	}
	@Override
	public ByteBuf writeFloat(float a0) {
		this.source.writeFloat(a0);
		return this;
	}
	@Override
	public ByteBuf writeIntLE(int a0) {
		this.source.writeIntLE(a0);
		return this;
	}
	@Override
	public ByteBuf writeInt(int a0) {
		this.source.writeInt(a0);
		return this;
	}
	@Override
	public ByteBuf writeLongLE(long a0) {
		this.source.writeLongLE(a0);
		return this;
	}
	@Override
	public ByteBuf writeLong(long a0) {
		this.source.writeLong(a0);
		return this;
	}
	@Override
	public ByteBuf writeMediumLE(int a0) {
		this.source.writeMediumLE(a0);
		return this;
	}
	@Override
	public ByteBuf writeMedium(int a0) {
		this.source.writeMedium(a0);
		return this;
	}
	@Override
	public ByteBuf writeShortLE(int a0) {
		this.source.writeShortLE(a0);
		return this;
	}
	@Override
	public ByteBuf writeShort(int a0) {
		this.source.writeShort(a0);
		return this;
	}
	@Override
	public ByteBuf writeZero(int a0) {
		this.source.writeZero(a0);
		return this;
	}
	@Override
	public int writerIndex() {
		return this.source.writerIndex();
	}
	@Override
	public ByteBuf writerIndex(int a0) {
		this.source.writerIndex(a0);
		return this;
	}
}
