// Stand-in for Minecraft (level renderer): draws the level; counts the full reloads asked of it.
package net.minecraft.client.renderer;

public class LevelRenderer {
	private int reloads;

	/** Rebuilds every render section; the stand-in only counts it. */
	public void allChanged() {
		this.reloads++;
	}

	public int reloads() {
		return this.reloads;
	}
}
