// Stand-in for Minecraft (client): the game client with its options, current screen and game thread.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	private static @Nullable Minecraft instance;

	public final Options options;
	public @Nullable Screen screen;
	private final Thread gameThread;

	/** The client created last becomes the instance; the creating thread is its game thread. */
	public Minecraft(final Options options) {
		this.options = options;
		this.gameThread = Thread.currentThread();
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.gameThread;
	}

	/** Makes the screen the current one; the caller lays it out with {@link Screen#init(int, int)}. */
	public void setScreenAndShow(final Screen screen) {
		this.screen = screen;
	}
}
