// Stand-in for Minecraft (view area): the render sections within the view distance; this one holds none.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

public class ViewArea {
	private final int viewDistance;

	public ViewArea(final int viewDistance) {
		this.viewDistance = viewDistance;
	}

	public int getViewDistance() {
		return this.viewDistance;
	}

	public SectionRenderDispatcher.@Nullable RenderSection getRenderSectionAt(final BlockPos pos) {
		// Always null here, unlike the game.
		return null;
	}
}
