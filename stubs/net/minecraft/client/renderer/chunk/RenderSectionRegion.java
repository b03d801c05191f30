// Stand-in for Minecraft (render section region): the level region a section mesh is built from.
package net.minecraft.client.renderer.chunk;

public class RenderSectionRegion {
}
