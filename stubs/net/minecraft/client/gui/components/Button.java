// Stand-in for Minecraft (button): a labelled button running its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
	private final OnPress onPress;

	private Button(final Component message, final OnPress onPress, final int width) {
		super(0, 0, width, 20, message);
		this.onPress = onPress;
	}

	public static Builder builder(final Component message, final OnPress onPress) {
		return new Builder(message, onPress);
	}

	/** Runs the action of an active button. */
	public void onPress() {
		if (this.active) {
			this.onPress.onPress(this);
		}
	}

	/** The button's action. */
	public interface OnPress {
		void onPress(Button button);
	}

	public static final class Builder {
		private final Component message;
		private final OnPress onPress;
		private int width = 150;

		private Builder(final Component message, final OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder width(final int width) {
			this.width = width;
			return this;
		}

		public Button build() {
			return new Button(this.message, this.onPress, this.width);
		}
	}
}
