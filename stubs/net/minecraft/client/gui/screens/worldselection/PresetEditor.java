// Stand-in for Minecraft (preset editor): opens the customisation screen of a world preset.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

public interface PresetEditor {
	Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext settings);
}
