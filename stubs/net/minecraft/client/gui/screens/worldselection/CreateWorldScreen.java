// Stand-in for Minecraft (create world screen): the world creation screen and its UI state.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
	private final WorldCreationUiState uiState;

	public CreateWorldScreen(final WorldCreationUiState uiState) {
		super(Component.literal("Create New World"));
		this.uiState = uiState;
	}

	public WorldCreationUiState getUiState() {
		return this.uiState;
	}

	@Override
	protected void init() {
		// the game's own world creation tabs are not stood in
	}
}
