// Stand-in for Minecraft (SimpleBitStorage): a fixed number of small unsigned values, kept one per int.
package net.minecraft.util;

public class SimpleBitStorage implements BitStorage {
	private final int[] values;

	public SimpleBitStorage(final int size) {
		this.values = new int[size];
	}

	@Override
	public int get(final int index) {
		return this.values[index];
	}

	@Override
	public void set(final int index, final int value) {
		this.values[index] = value;
	}
}
