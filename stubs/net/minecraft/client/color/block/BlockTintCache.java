// Stand-in for Minecraft (block tint cache): cached biome tints of one colour resolver.
package net.minecraft.client.color.block;

public class BlockTintCache {
}
