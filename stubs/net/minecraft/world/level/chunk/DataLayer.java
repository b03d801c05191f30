// Stand-in for Minecraft (light nibbles): 4096 four-bit values, or one value for all until the array is needed.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

public class DataLayer {
	public static final int SIZE = 2048;
	private final int defaultValue;
	private byte @Nullable [] data;

	public DataLayer() {
		this(0);
	}

	public DataLayer(final int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public DataLayer(final byte[] data) {
		this.data = data;
		this.defaultValue = 0;
		if (data.length != SIZE) {
			throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
		}
	}

	/** The nibble array, built from the uniform value on first use. */
	public byte[] getData() {
		if (this.data == null) {
			this.data = new byte[SIZE];
			if (this.defaultValue != 0) {
				Arrays.fill(this.data, (byte) (this.defaultValue | this.defaultValue << 4));
			}
		}
		return this.data;
	}

	public DataLayer copy() {
		return this.data == null ? new DataLayer(this.defaultValue) : new DataLayer(this.data.clone());
	}

	public boolean isDefinitelyHomogenous() {
		return this.data == null;
	}

	public boolean isDefinitelyFilledWith(final int value) {
		return this.data == null && this.defaultValue == value;
	}
}
