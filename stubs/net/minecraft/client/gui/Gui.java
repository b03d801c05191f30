// Stand-in for Minecraft (in-game GUI): switches the client's screen and holds its toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
	private final Minecraft minecraft;
	private final ToastManager toastManager = new ToastManager();

	public Gui(final Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/** Makes the screen the current one ({@code null} for none); the caller lays it out. */
	public void setScreen(final @Nullable Screen screen) {
		this.minecraft.screen = screen;
	}

	public ToastManager toastManager() {
		return this.toastManager;
	}
}
