// Stand-in for Minecraft (section occlusion graph): the visibility search over render sections.
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
	/** One render section reached by the search. */
	public static class Node {
	}
}
