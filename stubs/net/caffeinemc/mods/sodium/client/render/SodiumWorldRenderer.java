// Stand-in for Sodium (world renderer): the renderer instance and its render section manager.
package net.caffeinemc.mods.sodium.client.render;

import dev.mc3.compat.sodium.mixin.SodiumWorldRendererAccessor;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.jspecify.annotations.Nullable;

// as MC³'s SodiumWorldRendererAccessor adds at run time
public class SodiumWorldRenderer implements SodiumWorldRendererAccessor {
	private static @Nullable SodiumWorldRenderer instance;
	private final RenderSectionManager renderSectionManager = new RenderSectionManager();

	/** The latest renderer created becomes the instance. */
	public SodiumWorldRenderer() {
		// Sodium instead gets the renderer from the game's level renderer.
		instance = this;
	}

	public static @Nullable SodiumWorldRenderer instanceNullable() {
		return instance;
	}

	@Override
	public RenderSectionManager mc3$getRenderSectionManager() {
		return this.renderSectionManager;
	}
}
