// Stand-in for Sodium (world renderer): the renderer instance.
package net.caffeinemc.mods.sodium.client.render;

import org.jspecify.annotations.Nullable;

public class SodiumWorldRenderer {
	private static @Nullable SodiumWorldRenderer instance;

	/** The latest renderer created becomes the instance. */
	public SodiumWorldRenderer() {
		instance = this;
	}

	public static @Nullable SodiumWorldRenderer instanceNullable() {
		return instance;
	}
}
