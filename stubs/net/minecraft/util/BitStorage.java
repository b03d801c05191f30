// Stand-in for Minecraft (BitStorage): fixed-width values packed into longs.
package net.minecraft.util;

/** An array of small unsigned values. */
public interface BitStorage {
	int get(int index);

	void set(int index, int value);
}
