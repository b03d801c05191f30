// Stand-in for Minecraft (colour resolver): a biome tint, such as grass or water colour.
package net.minecraft.world.level;

public interface ColorResolver {
}
