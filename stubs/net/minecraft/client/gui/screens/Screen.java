// Stand-in for Minecraft (screen): a GUI screen with its title and widgets, laid out on init.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class Screen {
	protected final Component title;
	public int width;
	public int height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<AbstractWidget> renderables = new ArrayList<>();
	private @Nullable AbstractWidget focused;

	protected Screen(final Component title) {
		this.title = title;
	}

	/** Lays the screen out at the given size, for the current client. */
	public final void init(final int width, final int height) {
		this.minecraft = Minecraft.getInstance();
		this.font = this.minecraft.font;
		this.width = width;
		this.height = height;
		this.rebuildWidgets();
	}

	protected abstract void init();

	/** Drops the widgets and builds them again. */
	protected void rebuildWidgets() {
		this.renderables.clear();
		this.focused = null;
		this.init();
		this.setInitialFocus();
	}

	protected void repositionElements() {
		this.rebuildWidgets();
	}

	protected void setInitialFocus() {
	}

	protected void setInitialFocus(final AbstractWidget widget) {
		this.focused = widget;
	}

	protected <T extends AbstractWidget> T addRenderableWidget(final T widget) {
		this.renderables.add(widget);
		return widget;
	}

	/** The widgets added, in order. */
	public List<AbstractWidget> renderables() {
		return this.renderables;
	}

	public ScreenRectangle getRectangle() {
		return new ScreenRectangle(0, 0, this.width, this.height);
	}

	/** Closes the screen, showing none. */
	public void onClose() {
		this.minecraft.gui.setScreen(null);
	}

	/** Draws the widgets; the stand-in draws nothing. */
	public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
			final float partialTick) {
	}
}
