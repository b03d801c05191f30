// Stand-in for Minecraft (section render dispatcher): compiles render sections.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
	/** One 16³ render section. */
	public static class RenderSection {
	}
}
