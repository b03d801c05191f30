// Stand-in for Minecraft (linear layout): a row or column of elements, kept in order.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Keeps its children in order and nothing more: unlike Minecraft, vertical() and horizontal()
 * build the same layout, and spacing never positions anything.
 */
public final class LinearLayout implements Layout {
	private final List<LayoutElement> children = new ArrayList<>();
	private final LayoutSettings defaultCellSetting = new LayoutSettings();
	private int spacing;

	public static LinearLayout vertical() {
		return new LinearLayout();
	}

	public static LinearLayout horizontal() {
		return new LinearLayout();
	}

	public LinearLayout spacing(final int spacing) {
		this.spacing = spacing;
		return this;
	}

	public LayoutSettings defaultCellSetting() {
		return this.defaultCellSetting;
	}

	public <T extends LayoutElement> T addChild(final T child) {
		this.children.add(child);
		return child;
	}

	public void removeChildren() {
		this.children.clear();
	}

	@Override
	public void visitWidgets(final Consumer<AbstractWidget> consumer) {
		this.children.forEach(child -> child.visitWidgets(consumer));
	}
}
