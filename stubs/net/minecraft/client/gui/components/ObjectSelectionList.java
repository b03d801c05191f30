// Stand-in for Minecraft (object selection list): a list of rows, one of which may be selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
	private final List<E> children = new ArrayList<>();
	private final int itemHeight;
	private @Nullable E selected;

	protected ObjectSelectionList(final Minecraft minecraft, final int width, final int height, final int y,
			final int itemHeight) {
		super(0, y, width, height, Component.literal(""));
		this.itemHeight = itemHeight;
	}

	public int getRowWidth() {
		return 220;
	}

	public List<E> children() {
		return this.children;
	}

	protected int addEntry(final E entry) {
		final Entry<E> row = entry;
		row.list = this;
		this.children.add(entry);
		return this.children.size() - 1;
	}

	protected void clearEntries() {
		this.children.clear();
		this.selected = null;
	}

	public @Nullable E getSelected() {
		return this.selected;
	}

	public void setSelected(final @Nullable E selected) {
		this.selected = selected;
	}

	/** Spans the width of the screen and the height between the layout's header and footer. */
	public void updateSize(final int width, final HeaderAndFooterLayout layout) {
		this.setWidth(width);
		this.setPosition(0, layout.getHeaderHeight());
	}

	/** One row; its content area is the row's slot in the list. */
	public abstract static class Entry<E extends Entry<E>> {
		private @Nullable ObjectSelectionList<E> list;

		public abstract Component getNarration();

		public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
				float partialTick);

		public int getContentX() {
			return this.list.getX() + (this.list.getWidth() - this.list.getRowWidth()) / 2;
		}

		public int getContentY() {
			return this.list.getY() + this.list.children.indexOf(this) * this.list.itemHeight;
		}

		public int getContentWidth() {
			return this.list.getRowWidth();
		}

		public int getContentHeight() {
			return this.list.itemHeight;
		}

		/** Not handled by the row itself. */
		public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
			return false;
		}
	}
}
