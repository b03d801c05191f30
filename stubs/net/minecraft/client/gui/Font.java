// Stand-in for Minecraft (font): measures text as fixed-width glyphs.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
	/** Width of every glyph, in pixels, with its spacing (the default font's common width). */
	private static final int GLYPH_WIDTH = 6;

	public int width(final String text) {
		return text.length() * GLYPH_WIDTH;
	}

	public int width(final Component text) {
		return this.width(text.getString());
	}

	/** The longest start of {@code text} no wider than {@code maxWidth}. */
	public String plainSubstrByWidth(final String text, final int maxWidth) {
		return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / GLYPH_WIDTH));
	}
}
