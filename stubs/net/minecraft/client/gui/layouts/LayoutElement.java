// Stand-in for Minecraft (layout element): anything a layout can hold.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
}
