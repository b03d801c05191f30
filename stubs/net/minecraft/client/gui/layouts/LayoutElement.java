// Stand-in for Minecraft (layout element): anything a layout can hold, handing out the widgets in it.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
	void visitWidgets(Consumer<AbstractWidget> consumer);
}
