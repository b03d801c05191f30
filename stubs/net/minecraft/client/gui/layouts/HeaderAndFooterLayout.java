// Stand-in for Minecraft (header and footer layout): records the elements added to a screen's footer.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

public class HeaderAndFooterLayout {
	private final List<LayoutElement> footer = new ArrayList<>();

	public <T extends LayoutElement> T addToFooter(final T element) {
		this.footer.add(element);
		return element;
	}

	public List<LayoutElement> footer() {
		return this.footer;
	}
}
