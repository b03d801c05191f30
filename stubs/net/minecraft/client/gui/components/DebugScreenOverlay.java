// Stand-in for Minecraft (debug screen overlay): the F3 screen, whose left column lists the debug lines.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
}
