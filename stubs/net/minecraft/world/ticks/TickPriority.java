// Stand-in for Minecraft (tick priority): scheduled-tick ordering, -3 (first) to 3 (last).
package net.minecraft.world.ticks;

/**
 * Unlike Minecraft's TickPriority, this stub has no byValue lookup.
 */
public enum TickPriority {
	EXTREMELY_HIGH(-3),
	VERY_HIGH(-2),
	HIGH(-1),
	NORMAL(0),
	LOW(1),
	VERY_LOW(2),
	EXTREMELY_LOW(3);

	private final int value;

	TickPriority(final int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
