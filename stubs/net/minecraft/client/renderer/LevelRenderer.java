// Stand-in for Minecraft (level renderer): draws the level; its view area is rebuilt on invalidation.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
