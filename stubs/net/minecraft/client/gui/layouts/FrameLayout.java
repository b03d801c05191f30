// Stand-in for Minecraft (frame layout): centring of an element in a rectangle; the stand-in lays nothing out.
package net.minecraft.client.gui.layouts;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public final class FrameLayout {
	private FrameLayout() {
	}

	public static void centerInRectangle(final LayoutElement element, final ScreenRectangle rectangle) {
		// positions are not laid out by the stand-in
	}
}
