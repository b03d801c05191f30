// Stand-in for Minecraft (multi-line text widget): wrapped text up to a maximum width.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
	private boolean centered;

	public MultiLineTextWidget(final Component message, final Font font) {
		super(0, 0, font.width(message), 9, message);
	}

	public MultiLineTextWidget setMaxWidth(final int maxWidth) {
		this.setWidth(Math.min(this.getWidth(), maxWidth));
		return this;
	}

	public MultiLineTextWidget setCentered(final boolean centered) {
		this.centered = centered;
		return this;
	}
}
