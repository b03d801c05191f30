// Stand-in for Minecraft (edit box): a text field capped in length, reporting each change to its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;
	private int textColor = 0xFFE0E0E0;
	private @Nullable Consumer<String> responder;

	public EditBox(final Font font, final int width, final int height, final Component message) {
		super(0, 0, width, height, message);
	}

	public void setMaxLength(final int maxLength) {
		this.maxLength = maxLength;
		if (this.value.length() > maxLength) {
			this.setValue(this.value.substring(0, maxLength));
		}
	}

	public String getValue() {
		return this.value;
	}

	/** Takes the text, cut to the maximum length, and tells the responder. */
	public void setValue(final String value) {
		this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
		if (this.responder != null) {
			this.responder.accept(this.value);
		}
	}

	public void setResponder(final Consumer<String> responder) {
		this.responder = responder;
	}

	public void setTextColor(final int textColor) {
		this.textColor = textColor;
	}
}
