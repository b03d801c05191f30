// Stand-in for Minecraft (screen rectangle): an area of the screen.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
