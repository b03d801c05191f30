// Stand-in for Minecraft (abstract widget): a GUI element with a position, size, message and active flag.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.network.chat.Component;

/**
 * Holds only position, size, message and the active flag; unlike Minecraft's widget, it has no
 * rendering, input handling or narration.
 */
public abstract class AbstractWidget implements LayoutElement {
	public boolean active = true;
	private int x;
	private int y;
	private int width;
	private int height;
	private Component message;

	protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public Component getMessage() {
		return this.message;
	}

	public void setMessage(final Component message) {
		this.message = message;
	}

	@Override
	public void visitWidgets(final Consumer<AbstractWidget> consumer) {
		consumer.accept(this);
	}
}
