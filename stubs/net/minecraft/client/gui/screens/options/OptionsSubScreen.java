// Stand-in for Minecraft (options sub-screen): a screen listing options, built by the subclass's addOptions.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
	protected final Screen lastScreen;
	protected final Options options;
	public final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
	protected OptionsList list;

	protected OptionsSubScreen(final Screen lastScreen, final Options options, final Component title) {
		super(title);
		this.lastScreen = lastScreen;
		this.options = options;
	}

	/** Builds a fresh option list and lets the subclass fill it. */
	@Override
	protected void init() {
		this.list = new OptionsList();
		this.addOptions();
	}

	protected abstract void addOptions();

	public OptionsList list() {
		return this.list;
	}
}
