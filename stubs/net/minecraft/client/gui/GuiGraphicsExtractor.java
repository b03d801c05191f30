// Stand-in for Minecraft (GUI graphics extractor): collects what a GUI frame draws; the stand-in draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
	public void text(final Font font, final Component text, final int x, final int y, final int colour) {
	}

	public void centeredText(final Font font, final Component text, final int x, final int y, final int colour) {
	}
}
