// Stand-in for Minecraft (client options): the render distance, the only option MC³ reads.
package net.minecraft.client;

public class Options {
	/** Vanilla's default render distance, in chunks; no server lowers it in the stand-in. */
	private final int renderDistance = 12;

	public int getEffectiveRenderDistance() {
		return this.renderDistance;
	}
}
