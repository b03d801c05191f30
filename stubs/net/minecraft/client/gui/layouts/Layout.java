// Stand-in for Minecraft (layout): an element holding other elements, arranged on request.
package net.minecraft.client.gui.layouts;

public interface Layout extends LayoutElement {
	/** Places the children; the stand-in keeps the positions they were given. */
	default void arrangeElements() {
	}
}
