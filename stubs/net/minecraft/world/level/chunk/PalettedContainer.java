// Stand-in for Minecraft (paletted container): values of a 16³ or 4³ grid as palette indices; on the wire a bit count,
// the palette's ids (one id when single-valued) and the indices packed into longs.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;

import org.jspecify.annotations.Nullable;

public class PalettedContainer<T> {
	private final IdMap<T> registry;
	private final int sizeBits;
	private final List<T> palette = new ArrayList<>();
	private final Map<T, Integer> paletteIndices = new IdentityHashMap<>();
	/** Palette index per cell; null while every cell holds palette entry 0. */
	private int @Nullable [] indices;

	/** A container of {@code 1 << 3 * sizeBits} cells, each holding {@code initialValue}. */
	public PalettedContainer(final IdMap<T> registry, final T initialValue, final int sizeBits) {
		this.registry = registry;
		this.sizeBits = sizeBits;
		paletteIndex(initialValue);
	}

	private PalettedContainer(final PalettedContainer<T> source) {
		this.registry = source.registry;
		this.sizeBits = source.sizeBits;
		this.palette.addAll(source.palette);
		this.paletteIndices.putAll(source.paletteIndices);
		this.indices = source.indices == null ? null : source.indices.clone();
	}

	private int cells() {
		return 1 << 3 * this.sizeBits;
	}

	private int cell(final int index) {
		return this.indices == null ? 0 : this.indices[index];
	}

	private int index(final int x, final int y, final int z) {
		return (y << this.sizeBits | z) << this.sizeBits | x;
	}

	private int paletteIndex(final T value) {
		return this.paletteIndices.computeIfAbsent(value, ignored -> {
			this.palette.add(value);
			return this.palette.size() - 1;
		});
	}

	/** Hands every value present in the container to the consumer. */
	public synchronized void getAll(final java.util.function.Consumer<T> consumer) {
		final java.util.BitSet used = new java.util.BitSet(this.palette.size());
		for (int index = 0; index < cells(); index++) {
			used.set(cell(index));
		}
		used.stream().forEach(index -> consumer.accept(this.palette.get(index)));
	}

	public T get(final int x, final int y, final int z) {
		return this.palette.get(cell(index(x, y, z)));
	}

	public synchronized T getAndSet(final int x, final int y, final int z, final T value) {
		// This waits on the container's monitor, whereas the game's container fails with a crash
		// report when two threads write at once.
		return getAndSetUnchecked(x, y, z, value);
	}

	public T getAndSetUnchecked(final int x, final int y, final int z, final T value) {
		final int index = index(x, y, z);
		final T previous = this.palette.get(cell(index));
		final int paletteIndex = paletteIndex(value);
		if (this.indices == null && paletteIndex != 0) {
			this.indices = new int[cells()];
		}
		if (this.indices != null) {
			this.indices[index] = paletteIndex;
		}
		return previous;
	}

	/** Whether some palette entry matches; may answer true for a value no longer stored. */
	public boolean maybeHas(final Predicate<T> predicate) {
		for (final T value : this.palette) {
			if (predicate.test(value)) {
				return true;
			}
		}
		return false;
	}

	public PalettedContainer<T> copy() {
		return new PalettedContainer<>(this);
	}

	private int bits() {
		// The bit count is the fewest that can index the palette, with no minimum and no switch to
		// sending registry ids directly. The game's block containers use at least 4 bits and send
		// global ids once the palette grows large, so the two encodings differ for many palette
		// sizes.
		return this.palette.size() <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(this.palette.size() - 1);
	}

	private int longCount(final int bits) {
		final int valuesPerLong = 64 / bits;
		return (cells() + valuesPerLong - 1) / valuesPerLong;
	}

	public void write(final FriendlyByteBuf buffer) {
		final int bits = bits();
		buffer.writeByte(bits);
		if (bits == 0) {
			buffer.writeVarInt(this.registry.getId(this.palette.get(0)));
			return;
		}
		buffer.writeVarInt(this.palette.size());
		for (final T value : this.palette) {
			buffer.writeVarInt(this.registry.getId(value));
		}
		final int valuesPerLong = 64 / bits;
		for (int word = 0; word < longCount(bits); word++) {
			long packed = 0L;
			for (int slot = 0; slot < valuesPerLong; slot++) {
				final int cell = word * valuesPerLong + slot;
				if (cell < cells()) {
					packed |= (long) cell(cell) << slot * bits;
				}
			}
			buffer.writeLong(packed);
		}
	}

	public void read(final FriendlyByteBuf buffer) {
		final int bits = buffer.readUnsignedByte();
		this.palette.clear();
		this.paletteIndices.clear();
		final int paletteSize = bits == 0 ? 1 : buffer.readVarInt();
		for (int entry = 0; entry < paletteSize; entry++) {
			final int id = buffer.readVarInt();
			final T value = this.registry.byId(id);
			if (value == null) {
				throw new IllegalArgumentException("Unknown palette id " + id);
			}
			this.paletteIndices.putIfAbsent(value, this.palette.size());
			this.palette.add(value);
		}
		if (bits == 0) {
			this.indices = null;
			return;
		}
		this.indices = new int[cells()];
		final int valuesPerLong = 64 / bits;
		final long mask = (1L << bits) - 1L;
		for (int word = 0; word < longCount(bits); word++) {
			final long packed = buffer.readLong();
			for (int slot = 0; slot < valuesPerLong; slot++) {
				final int cell = word * valuesPerLong + slot;
				if (cell < cells()) {
					final int index = (int) (packed >>> slot * bits & mask);
					if (index >= paletteSize) {
						throw new IllegalArgumentException("Palette index " + index + " out of " + paletteSize);
					}
					this.indices[cell] = index;
				}
			}
		}
	}

	public int getSerializedSize() {
		final int bits = bits();
		if (bits == 0) {
			return 1 + VarInt.getByteSize(this.registry.getId(this.palette.get(0)));
		}
		int size = 1 + VarInt.getByteSize(this.palette.size());
		for (final T value : this.palette) {
			size += VarInt.getByteSize(this.registry.getId(value));
		}
		return size + 8 * longCount(bits);
	}
}
