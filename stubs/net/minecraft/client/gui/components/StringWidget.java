// Stand-in for Minecraft (string widget): one line of text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
	public StringWidget(final Component message, final Font font) {
		super(0, 0, font.width(message), 9, message);
	}
}
