// Stand-in for Sodium (world renderer): the renderer instance, owning the render section manager.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.jspecify.annotations.Nullable;

public class SodiumWorldRenderer {
	private static @Nullable SodiumWorldRenderer instance;

	private final RenderSectionManager renderSectionManager = new RenderSectionManager();

	/** The latest renderer created becomes the instance. */
	public SodiumWorldRenderer() {
		instance = this;
	}

	public static @Nullable SodiumWorldRenderer instanceNullable() {
		return instance;
	}
}
