// Stand-in for Minecraft (mouse button event): a click at a screen position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
