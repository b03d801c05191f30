// Stand-in for Minecraft (Property): a named block state property.
package net.minecraft.world.level.block.state.properties;

/** A block state property with its values. */
public abstract class Property<T extends Comparable<T>> {
	private final String name;

	protected Property(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
