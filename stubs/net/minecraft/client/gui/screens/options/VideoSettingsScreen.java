// Stand-in for Minecraft (video settings screen): the options screen the MC³ settings button is added to.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends OptionsSubScreen {
	public VideoSettingsScreen(final Screen lastScreen, final Options options) {
		super(lastScreen, options, Component.literal("Video Settings"));
	}

	@Override
	protected void addOptions() {
		// the game's own video options are not stood in
	}
}
