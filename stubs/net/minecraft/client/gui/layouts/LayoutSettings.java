// Stand-in for Minecraft (layout settings): how a layout aligns its cells; the stand-in does not align.
package net.minecraft.client.gui.layouts;

public final class LayoutSettings {
	public LayoutSettings alignVerticallyMiddle() {
		return this;
	}

	public LayoutSettings alignHorizontallyCenter() {
		return this;
	}
}
