// Stand-in for Minecraft (GUI graphics extractor): collects what a GUI frame draws.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
