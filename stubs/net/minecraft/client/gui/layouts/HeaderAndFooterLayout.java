// Stand-in for Minecraft (header and footer layout): a screen's header, contents and footer elements.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Keeps a screen's header, contents and footer elements in three lists and hands out their widgets
 * in that order; unlike Minecraft's layout, it inherits the empty arrangeElements, so it positions
 * nothing.
 */
public class HeaderAndFooterLayout implements Layout {
	private final Screen screen;
	private final int headerHeight;
	private int footerHeight;
	private final List<LayoutElement> header = new ArrayList<>();
	private final List<LayoutElement> contents = new ArrayList<>();
	private final List<LayoutElement> footer = new ArrayList<>();

	public HeaderAndFooterLayout(final Screen screen) {
		this(screen, 33, 33);
	}

	public HeaderAndFooterLayout(final Screen screen, final int headerHeight, final int footerHeight) {
		this.screen = screen;
		this.headerHeight = headerHeight;
		this.footerHeight = footerHeight;
	}

	public int getHeaderHeight() {
		return this.headerHeight;
	}

	public void setFooterHeight(final int footerHeight) {
		this.footerHeight = footerHeight;
	}

	/** The screen height left between header and footer. */
	public int getContentHeight() {
		return this.screen.height - this.headerHeight - this.footerHeight;
	}

	public void addTitleHeader(final Component title, final Font font) {
		this.header.add(new StringWidget(title, font));
	}

	public <T extends LayoutElement> T addToContents(final T element) {
		this.contents.add(element);
		return element;
	}

	public <T extends LayoutElement> T addToFooter(final T element) {
		this.footer.add(element);
		return element;
	}

	public List<LayoutElement> footer() {
		return this.footer;
	}

	public void removeChildren() {
		this.header.clear();
		this.contents.clear();
		this.footer.clear();
	}

	@Override
	public void visitWidgets(final Consumer<AbstractWidget> consumer) {
		for (final List<LayoutElement> part : List.of(this.header, this.contents, this.footer)) {
			part.forEach(element -> element.visitWidgets(consumer));
		}
	}
}
