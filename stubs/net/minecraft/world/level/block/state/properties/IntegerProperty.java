// Stand-in for Minecraft (IntegerProperty): an int block state property over a range.
package net.minecraft.world.level.block.state.properties;

/** Values {@code min..max}. */
public final class IntegerProperty extends Property<Integer> {
	private final int min;
	private final int max;

	private IntegerProperty(String name, int min, int max) {
		super(name);
		this.min = min;
		this.max = max;
	}

	public static IntegerProperty create(String name, int min, int max) {
		return new IntegerProperty(name, min, max);
	}
}
