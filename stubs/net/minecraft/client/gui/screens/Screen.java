// Stand-in for Minecraft (screen): a GUI screen with its title, laid out on init.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	protected int width;
	protected int height;

	protected Screen(final Component title) {
		this.title = title;
	}

	/** Lays the screen out at the given size. */
	public final void init(final int width, final int height) {
		this.width = width;
		this.height = height;
		this.init();
	}

	protected abstract void init();
}
